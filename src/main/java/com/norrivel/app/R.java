package com.norrivel.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060032;
    public static int iconBackground = 0x7f060073;
    public static int notification_icon_color = 0x7f0603b4;
    public static int splashscreen_background = 0x7f0603c3;
  }

  public static final class drawable {
    private drawable() {}

    public static int _node_modules_pnpm_exporouter57024_patch_hash81e70b32453d6daff8b5da5e957f70ca46cb04f4a72b7d1a857ddf5b_824d8fe10e2b860e30f2873b1a7efad0_node_modules_exporouter_assets_arrow_down = 0x7f080028;
    public static int _node_modules_pnpm_exporouter57024_patch_hash81e70b32453d6daff8b5da5e957f70ca46cb04f4a72b7d1a857ddf5b_824d8fe10e2b860e30f2873b1a7efad0_node_modules_exporouter_assets_arrow_right = 0x7f080029;
    public static int _node_modules_pnpm_exporouter57024_patch_hash81e70b32453d6daff8b5da5e957f70ca46cb04f4a72b7d1a857ddf5b_824d8fe10e2b860e30f2873b1a7efad0_node_modules_exporouter_assets_checkmark = 0x7f08002a;
    public static int _node_modules_pnpm_exporouter57024_patch_hash81e70b32453d6daff8b5da5e957f70ca46cb04f4a72b7d1a857ddf5b_824d8fe10e2b860e30f2873b1a7efad0_node_modules_exporouter_assets_error = 0x7f08002b;
    public static int _node_modules_pnpm_exporouter57024_patch_hash81e70b32453d6daff8b5da5e957f70ca46cb04f4a72b7d1a857ddf5b_824d8fe10e2b860e30f2873b1a7efad0_node_modules_exporouter_assets_file = 0x7f08002c;
    public static int _node_modules_pnpm_exporouter57024_patch_hash81e70b32453d6daff8b5da5e957f70ca46cb04f4a72b7d1a857ddf5b_824d8fe10e2b860e30f2873b1a7efad0_node_modules_exporouter_assets_forward = 0x7f08002d;
    public static int _node_modules_pnpm_exporouter57024_patch_hash81e70b32453d6daff8b5da5e957f70ca46cb04f4a72b7d1a857ddf5b_824d8fe10e2b860e30f2873b1a7efad0_node_modules_exporouter_assets_pkg = 0x7f08002e;
    public static int _node_modules_pnpm_exporouter57024_patch_hash81e70b32453d6daff8b5da5e957f70ca46cb04f4a72b7d1a857ddf5b_824d8fe10e2b860e30f2873b1a7efad0_node_modules_exporouter_assets_reactnavigation_elements_backicon = 0x7f08002f;
    public static int _node_modules_pnpm_exporouter57024_patch_hash81e70b32453d6daff8b5da5e957f70ca46cb04f4a72b7d1a857ddf5b_824d8fe10e2b860e30f2873b1a7efad0_node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 0x7f080030;
    public static int _node_modules_pnpm_exporouter57024_patch_hash81e70b32453d6daff8b5da5e957f70ca46cb04f4a72b7d1a857ddf5b_824d8fe10e2b860e30f2873b1a7efad0_node_modules_exporouter_assets_reactnavigation_elements_clearicon = 0x7f080031;
    public static int _node_modules_pnpm_exporouter57024_patch_hash81e70b32453d6daff8b5da5e957f70ca46cb04f4a72b7d1a857ddf5b_824d8fe10e2b860e30f2873b1a7efad0_node_modules_exporouter_assets_reactnavigation_elements_closeicon = 0x7f080032;
    public static int _node_modules_pnpm_exporouter57024_patch_hash81e70b32453d6daff8b5da5e957f70ca46cb04f4a72b7d1a857ddf5b_824d8fe10e2b860e30f2873b1a7efad0_node_modules_exporouter_assets_reactnavigation_elements_searchicon = 0x7f080033;
    public static int _node_modules_pnpm_exporouter57024_patch_hash81e70b32453d6daff8b5da5e957f70ca46cb04f4a72b7d1a857ddf5b_824d8fe10e2b860e30f2873b1a7efad0_node_modules_exporouter_assets_sitemap = 0x7f080034;
    public static int _node_modules_pnpm_exporouter57024_patch_hash81e70b32453d6daff8b5da5e957f70ca46cb04f4a72b7d1a857ddf5b_824d8fe10e2b860e30f2873b1a7efad0_node_modules_exporouter_assets_unmatched = 0x7f080035;
    public static int _node_modules_pnpm_expoui57022_babelcore7297_typesreactdom1923_typesreact19218__type_fcab1bedd0e22d74c41340d61f31785a_node_modules_expo_ui_assets_keyboard_arrow_down = 0x7f080036;
    public static int _node_modules_pnpm_maplibremaplibrereactnative1150_typesgeojson7946016_typesreact19218_ex_0fcf757de0dfb2984b5e83dd18acc2e6_node_modules_maplibre_maplibrereactnative_lib_module_assets_heading = 0x7f080037;
    public static int assets_brand_creweldlogodark = 0x7f080087;
    public static int assets_brand_creweldlogolight = 0x7f080088;
    public static int assets_brand_ern_holdinglogodark = 0x7f080089;
    public static int assets_brand_ern_holdinglogolight = 0x7f08008a;
    public static int assets_brand_tingzlogodark = 0x7f08008b;
    public static int assets_brand_tingzlogolight = 0x7f08008c;
    public static int assets_phosphor_arrowbendupleftregular = 0x7f08008d;
    public static int assets_phosphor_arrowclockwiseregular = 0x7f08008e;
    public static int assets_phosphor_arrowdownleftregular = 0x7f08008f;
    public static int assets_phosphor_arrowupregular = 0x7f080090;
    public static int assets_phosphor_arrowuprightregular = 0x7f080091;
    public static int assets_phosphor_bellregular = 0x7f080092;
    public static int assets_phosphor_buildingsregular = 0x7f080093;
    public static int assets_phosphor_calendarblankregular = 0x7f080094;
    public static int assets_phosphor_caretdownregular = 0x7f080095;
    public static int assets_phosphor_caretleftregular = 0x7f080096;
    public static int assets_phosphor_caretrightregular = 0x7f080097;
    public static int assets_phosphor_chatscirclefill = 0x7f080098;
    public static int assets_phosphor_chatscircleregular = 0x7f080099;
    public static int assets_phosphor_checkcirclefill = 0x7f08009a;
    public static int assets_phosphor_checkregular = 0x7f08009b;
    public static int assets_phosphor_circleregular = 0x7f08009c;
    public static int assets_phosphor_devicemobileregular = 0x7f08009d;
    public static int assets_phosphor_dotsthreeregular = 0x7f08009e;
    public static int assets_phosphor_downloadsimpleregular = 0x7f08009f;
    public static int assets_phosphor_filetextregular = 0x7f0800a0;
    public static int assets_phosphor_funnelsimpleregular = 0x7f0800a1;
    public static int assets_phosphor_gearsixregular = 0x7f0800a2;
    public static int assets_phosphor_hardhatregular = 0x7f0800a3;
    public static int assets_phosphor_houseregular = 0x7f0800a4;
    public static int assets_phosphor_inforegular = 0x7f0800a5;
    public static int assets_phosphor_kanbanregular = 0x7f0800a6;
    public static int assets_phosphor_listchecksfill = 0x7f0800a7;
    public static int assets_phosphor_listchecksregular = 0x7f0800a8;
    public static int assets_phosphor_magnifyingglassregular = 0x7f0800a9;
    public static int assets_phosphor_mappinfill = 0x7f0800aa;
    public static int assets_phosphor_mappinregular = 0x7f0800ab;
    public static int assets_phosphor_microphoneregular = 0x7f0800ac;
    public static int assets_phosphor_microphoneslashregular = 0x7f0800ad;
    public static int assets_phosphor_moonregular = 0x7f0800ae;
    public static int assets_phosphor_pencilsimpleregular = 0x7f0800af;
    public static int assets_phosphor_phonedisconnectfill = 0x7f0800b0;
    public static int assets_phosphor_phonefill = 0x7f0800b1;
    public static int assets_phosphor_phoneregular = 0x7f0800b2;
    public static int assets_phosphor_plusregular = 0x7f0800b3;
    public static int assets_phosphor_signoutregular = 0x7f0800b4;
    public static int assets_phosphor_speakerhighregular = 0x7f0800b5;
    public static int assets_phosphor_squaresfourfill = 0x7f0800b6;
    public static int assets_phosphor_squaresfourregular = 0x7f0800b7;
    public static int assets_phosphor_stackregular = 0x7f0800b8;
    public static int assets_phosphor_starfill = 0x7f0800b9;
    public static int assets_phosphor_starregular = 0x7f0800ba;
    public static int assets_phosphor_sunregular = 0x7f0800bb;
    public static int assets_phosphor_usercircleregular = 0x7f0800bc;
    public static int assets_phosphor_usersregular = 0x7f0800bd;
    public static int assets_phosphor_warningregular = 0x7f0800be;
    public static int assets_phosphor_wrenchfill = 0x7f0800bf;
    public static int assets_phosphor_wrenchregular = 0x7f0800c0;
    public static int assets_phosphor_xregular = 0x7f0800c1;
    public static int assets_trackingmap_devicecluster = 0x7f0800c2;
    public static int assets_trackingmap_deviceclusterselected = 0x7f0800c3;
    public static int assets_trackingmap_deviceclusterstale = 0x7f0800c4;
    public static int assets_trackingmap_deviceclusterstaleselected = 0x7f0800c5;
    public static int assets_trackingmap_devicepin = 0x7f0800c6;
    public static int assets_trackingmap_devicepinselected = 0x7f0800c7;
    public static int assets_trackingmap_devicepinstale = 0x7f0800c8;
    public static int assets_trackingmap_devicepinstaleselected = 0x7f0800c9;
    public static int assets_trackingmap_receivercluster = 0x7f0800ca;
    public static int assets_trackingmap_receiverclusterselected = 0x7f0800cb;
    public static int assets_trackingmap_receiverclusterstale = 0x7f0800cc;
    public static int assets_trackingmap_receiverclusterstaleselected = 0x7f0800cd;
    public static int assets_trackingmap_receiverpin = 0x7f0800ce;
    public static int assets_trackingmap_receiverpinselected = 0x7f0800cf;
    public static int assets_trackingmap_receiverpinstale = 0x7f0800d0;
    public static int assets_trackingmap_receiverpinstaleselected = 0x7f0800d1;
    public static int company_ern_holding = 0x7f0800f1;
    public static int company_tingz = 0x7f0800f2;
    public static int ic_launcher_background = 0x7f080110;
    public static int notification_icon = 0x7f080175;
    public static int rn_edit_text_material = 0x7f080180;
    public static int splashscreen_logo = 0x7f080182;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0a0048;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;
    public static int ic_launcher_foreground = 0x7f0f0001;
    public static int ic_launcher_monochrome = 0x7f0f0002;
    public static int ic_launcher_round = 0x7f0f0003;
  }

  public static final class raw {
    private raw() {}

    public static int _node_modules_pnpm_expogooglefontsmaterialsymbols0448_node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 0x7f110000;
    public static int _node_modules_pnpm_expovectoricons1511_expofont5704_reactnative0863_patch_hash72c44d881dbeb_b710677de349d8a859f8e26535af1838_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 0x7f110001;
    public static int _node_modules_pnpm_expovectoricons1511_expofont5704_reactnative0863_patch_hash72c44d881dbeb_b710677de349d8a859f8e26535af1838_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 0x7f110002;
    public static int _node_modules_pnpm_expovectoricons1511_expofont5704_reactnative0863_patch_hash72c44d881dbeb_b710677de349d8a859f8e26535af1838_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 0x7f110003;
    public static int _node_modules_pnpm_expovectoricons1511_expofont5704_reactnative0863_patch_hash72c44d881dbeb_b710677de349d8a859f8e26535af1838_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 0x7f110004;
    public static int _node_modules_pnpm_expovectoricons1511_expofont5704_reactnative0863_patch_hash72c44d881dbeb_b710677de349d8a859f8e26535af1838_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 0x7f110005;
    public static int _node_modules_pnpm_expovectoricons1511_expofont5704_reactnative0863_patch_hash72c44d881dbeb_b710677de349d8a859f8e26535af1838_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 0x7f110006;
    public static int _node_modules_pnpm_expovectoricons1511_expofont5704_reactnative0863_patch_hash72c44d881dbeb_b710677de349d8a859f8e26535af1838_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 0x7f110007;
    public static int _node_modules_pnpm_expovectoricons1511_expofont5704_reactnative0863_patch_hash72c44d881dbeb_b710677de349d8a859f8e26535af1838_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 0x7f110008;
    public static int _node_modules_pnpm_expovectoricons1511_expofont5704_reactnative0863_patch_hash72c44d881dbeb_b710677de349d8a859f8e26535af1838_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 0x7f110009;
    public static int _node_modules_pnpm_expovectoricons1511_expofont5704_reactnative0863_patch_hash72c44d881dbeb_b710677de349d8a859f8e26535af1838_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 0x7f11000a;
    public static int _node_modules_pnpm_expovectoricons1511_expofont5704_reactnative0863_patch_hash72c44d881dbeb_b710677de349d8a859f8e26535af1838_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 0x7f11000b;
    public static int _node_modules_pnpm_expovectoricons1511_expofont5704_reactnative0863_patch_hash72c44d881dbeb_b710677de349d8a859f8e26535af1838_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 0x7f11000c;
    public static int _node_modules_pnpm_expovectoricons1511_expofont5704_reactnative0863_patch_hash72c44d881dbeb_b710677de349d8a859f8e26535af1838_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 0x7f11000d;
    public static int _node_modules_pnpm_expovectoricons1511_expofont5704_reactnative0863_patch_hash72c44d881dbeb_b710677de349d8a859f8e26535af1838_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 0x7f11000e;
    public static int _node_modules_pnpm_expovectoricons1511_expofont5704_reactnative0863_patch_hash72c44d881dbeb_b710677de349d8a859f8e26535af1838_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f11000f;
    public static int _node_modules_pnpm_expovectoricons1511_expofont5704_reactnative0863_patch_hash72c44d881dbeb_b710677de349d8a859f8e26535af1838_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 0x7f110010;
    public static int _node_modules_pnpm_expovectoricons1511_expofont5704_reactnative0863_patch_hash72c44d881dbeb_b710677de349d8a859f8e26535af1838_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 0x7f110011;
    public static int _node_modules_pnpm_expovectoricons1511_expofont5704_reactnative0863_patch_hash72c44d881dbeb_b710677de349d8a859f8e26535af1838_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 0x7f110012;
    public static int _node_modules_pnpm_expovectoricons1511_expofont5704_reactnative0863_patch_hash72c44d881dbeb_b710677de349d8a859f8e26535af1838_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 0x7f110013;
    public static int keep = 0x7f110015;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f12001f;
    public static int expo_runtime_version = 0x7f120074;
    public static int expo_splash_screen_resize_mode = 0x7f120075;
    public static int expo_system_ui_user_interface_style = 0x7f120076;
    public static int gcm_defaultSenderId = 0x7f120082;
    public static int google_api_key = 0x7f120086;
    public static int google_app_id = 0x7f120087;
    public static int google_crash_reporting_api_key = 0x7f120088;
    public static int google_storage_bucket = 0x7f120089;
    public static int project_id = 0x7f120162;
    public static int react_native_dev_server_ip = 0x7f120166;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f13000d;
    public static int Theme_App_SplashScreen = 0x7f130269;
  }
}
