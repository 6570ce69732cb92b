/*
 * Token updates and call pushes are posted to the main looper before Calls state is changed or
 * events are sent.
 */
package expo.modules.creweldcalling

import android.os.Handler
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/// Receives Firebase pushes: a call push starts incoming ringing,
/// `ended` stops it.
class NorrivelMessagingService : FirebaseMessagingService() {
  override fun onNewToken(token: String) {
    Handler(Looper.getMainLooper()).post {
      Calls.token = token
      Calls.event(mapOf("id" to "", "action" to "token", "token" to token))
    }
  }

  override fun onMessageReceived(message: RemoteMessage) {
    // Messages without "call_id" are dropped before anything is posted.
    val id = message.data["call_id"] ?: return
    Handler(Looper.getMainLooper()).post {
      if (message.data["event"] == "ended") {
        Calls.finish(this, id)
        Calls.event(mapOf("id" to id, "action" to "end"))
        return@post
      }
      // The capability is stored only when it is exactly 64 characters long.
      message.data["capability"]?.takeIf { it.length == 64 }?.let { Calls.capabilities[id] = it }
      // A missing name falls back to the app label, and expires_at falls back to "". If
      // Calls.incoming throws, the call is finished.
      try { Calls.incoming(this, id, message.data["name"] ?: applicationInfo.loadLabel(packageManager).toString(), message.data["expires_at"] ?: "", message.data["recipient_id"]) } catch (error: Exception) { Calls.finish(this, id) }
    }
  }
}
