/*
 * After boot or an app update, this starts the automation service only if the runtime is enabled,
 * background permission is held and restore() returns true. Any failure to start is swallowed.
 */
package expo.modules.creweldble

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class FieldBleBootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action !in setOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) return
    val runtime = FieldBleRuntime.get(context)
    if (runtime.enabled() && runtime.hasBackgroundPermission() && runtime.automation.restore()) runCatching { runtime.ensureAutomationService() }
  }
}
