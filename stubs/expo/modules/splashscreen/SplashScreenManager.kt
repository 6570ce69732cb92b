// Stand-in for Expo's splash screen (no screen is drawn on this JVM): it records the activity
// that registered, which would keep the splash screen up until JavaScript hides it.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var registered: Activity? = null
    private set

  fun registerOnActivity(activity: Activity) {
    registered = activity
  }
}
