package expo.modules.creweldcalling

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the call notification's "end" action: declines, reports "end" and tears the call down. */
class NorrivelCallReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val id = intent.getStringExtra("call_id") ?: return
    if (intent.getStringExtra("norrivel_action") != "end") return
    // The broadcast stays alive until the decline request has finished.
    val result = goAsync()
    Calls.decline(context.applicationContext, id) { result.finish() }
    Calls.event(mapOf("id" to id, "action" to "end"))
    Calls.finish(context.applicationContext, id)
  }
}
