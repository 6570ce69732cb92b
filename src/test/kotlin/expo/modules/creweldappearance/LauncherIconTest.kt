/*
 * Drives the appearance module's getIcon and setIcon through the React host. It reads the package
 * manager to see which launcher activity alias ends up effectively enabled. Each alias is a
 * component named "com.norrivel.app.NorrivelIcon_" plus the icon name.
 */
package expo.modules.creweldappearance

import android.content.ComponentName
import android.content.pm.PackageManager
import com.norrivel.app.host
import com.norrivel.app.launchApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LauncherIconTest {
  @Test
  fun setIconEnablesTheNamedAliasAndDisablesTheRest() {
    val app = launchApp().get().application
    val host = app.host
    // A fresh launch reports "norrivel" before any setIcon call.
    assertEquals("norrivel", host.call("NorrivelAppearance", "getIcon"))

    host.call("NorrivelAppearance", "setIcon", "tingz")
    assertEquals("tingz", host.call("NorrivelAppearance", "getIcon"))
    // The effective state: the one set at run time, else the manifest's.
    fun enabled(name: String): Boolean {
      val alias = ComponentName(app.packageName, "com.norrivel.app.NorrivelIcon_$name")
      // A run-time setting of DEFAULT means no override was made, so the manifest's enabled flag
      // decides. MATCH_DISABLED_COMPONENTS is needed so that an alias disabled in the manifest is
      // still found rather than throwing.
      return when (app.packageManager.getComponentEnabledSetting(alias)) {
        PackageManager.COMPONENT_ENABLED_STATE_DEFAULT ->
          app.packageManager.getActivityInfo(alias, PackageManager.MATCH_DISABLED_COMPONENTS).enabled
        else -> app.packageManager.getComponentEnabledSetting(alias) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
      }
    }
    // Only the alias just chosen is enabled, and the other two known aliases are both off.
    assertEquals(listOf(true, false, false), listOf("tingz", "norrivel", "ern_holding").map(::enabled))

    host.call("NorrivelAppearance", "setIcon", "norrivel")
    assertEquals("norrivel", host.call("NorrivelAppearance", "getIcon"))

    // An unknown icon name throws NoSuchElementException, and the next check shows the current
    // icon stays at "norrivel".
    assertThrows(NoSuchElementException::class.java) { host.call("NorrivelAppearance", "setIcon", "unknown") }
    assertEquals("norrivel", host.call("NorrivelAppearance", "getIcon"))
  }
}
