/*
 * Builds the self-managed telecom Connection that Android asks for on incoming and outgoing calls,
 * and stores each one in Calls.connections under its call id. Answering sends an "answer" event.
 * Rejecting and disconnecting both run Calls.decline, then an "end" event, then Calls.finish. When
 * the system asks for the incoming-call screen, the service starts NorrivelCallService in the
 * foreground with "incoming" set to true.
 */
package expo.modules.creweldcalling

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import androidx.core.content.ContextCompat
import java.util.UUID

class NorrivelConnectionService : ConnectionService() {
  private fun connection(request: ConnectionRequest, incoming: Boolean): Connection {
    val extras = request.extras ?: Bundle()
    // The id comes from the request's "call_id" extra, then Calls.currentId, then a random UUID.
    // With no extras and no current call, the UUID is new and unknown to any push.
    val id = extras.getString("call_id") ?: Calls.currentId ?: UUID.randomUUID().toString()
    val c = object : Connection() {
      override fun onAnswer() { Calls.event(mapOf("id" to id, "action" to "answer")) }
      override fun onReject() { Calls.decline(applicationContext, id); Calls.event(mapOf("id" to id, "action" to "end")); Calls.finish(applicationContext, id) }
      override fun onDisconnect() { Calls.decline(applicationContext, id); Calls.event(mapOf("id" to id, "action" to "end")); Calls.finish(applicationContext, id) }
      override fun onShowIncomingCallUi() { ContextCompat.startForegroundService(applicationContext, Intent(applicationContext, NorrivelCallService::class.java).putExtra("incoming", true)) }
    }
    c.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED)
    c.setAudioModeIsVoip(true)
    c.setCallerDisplayName(extras.getString("name") ?: Calls.currentName, TelecomManager.PRESENTATION_ALLOWED)
    // The call id becomes the scheme-specific part of a "sip" address.
    c.setAddress(Uri.fromParts("sip", id, null), TelecomManager.PRESENTATION_ALLOWED)
    if (incoming) c.setRinging() else c.setDialing()
    Calls.connections[id] = c
    return c
  }
  override fun onCreateIncomingConnection(account: PhoneAccountHandle?, request: ConnectionRequest) = connection(request, true)
  override fun onCreateOutgoingConnection(account: PhoneAccountHandle?, request: ConnectionRequest) = connection(request, false)
  /**
   * A failed incoming connection only reports "end" and finishes when Calls.currentId is set.
   */
  override fun onCreateIncomingConnectionFailed(account: PhoneAccountHandle?, request: ConnectionRequest) { Calls.currentId?.let { Calls.event(mapOf("id" to it, "action" to "end")); Calls.finish(applicationContext, it) } }
}
