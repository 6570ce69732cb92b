// Stand-in for the Expo modules runtime's app context (Expo cannot run on this JVM).
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?) {
  var currentActivity: Activity? = null
}
