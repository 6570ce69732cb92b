package expo.modules.creweldcalling

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.UUID

/**
 * Process-wide call state shared by the connection service, receivers and the module. Maps and
 * sets are keyed by call id.
 */
object Calls {
    private const val CHANNEL = "norrivel-calls"
    const val NOTIFICATION = 8121
    private const val ACCOUNT = "norrivel"
    val connections = mutableMapOf<String, Connection>()
    val ringing = mutableSetOf<String>()
    val pending = mutableListOf<Map<String, Any>>()
    var ready = false
    var emit: ((Map<String, Any>) -> Unit)? = null
    var currentId: String? = null
    var currentName = "norrivel"
    var token: String? = null
    val capabilities = mutableMapOf<String, String>()

    fun handle(context: Context) = PhoneAccountHandle(
        ComponentName(context, NorrivelConnectionService::class.java), ACCOUNT
    )

    fun register(context: Context) {
        val telecom = context.getSystemService(TelecomManager::class.java)
        telecom.registerPhoneAccount(
            PhoneAccount.builder(
                handle(context), context.applicationInfo.loadLabel(context.packageManager)
            ).setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .setSupportedUriSchemes(listOf(PhoneAccount.SCHEME_SIP)).build()
        )
    }

    fun incoming(
        context: Context,
        id: String,
        name: String,
        expires: String,
        recipient: String? = null,
    ) {
        val preferences = context.getSharedPreferences("norrivel-calling", Context.MODE_PRIVATE)
        val incomingEnabled = preferences.getBoolean("incomingEnabled", true)
        val expectedUserId = preferences.getString("incomingAccount", null)
        // A missing recipient is accepted. A disabled or mismatched offer drops its capability, so
        // a later decline for it sends nothing.
        if (!incomingEnabled || (recipient != null && recipient != expectedUserId)) {
            capabilities.remove(id)
            return
        }
        // Throws IllegalArgumentException for a non-UUID id, before any state changes.
        UUID.fromString(id)
        // A repeated offer for a call that is already known is ignored.
        if (connections.containsKey(id) || ringing.contains(id)) return
        // An unparseable expiry becomes 0 and is treated as already expired below.
        val expiresAt = try {
            Instant.parse(expires).toEpochMilli()
        } catch (error: Exception) {
            0L
        }
        if (expiresAt <= System.currentTimeMillis()) return
        // Registers the self-managed account every time, so addNewIncomingCall always has an
        // account to use.
        register(context)
        currentId = id
        currentName = name
        ringing.add(id)
        val extras = android.os.Bundle().apply {
            putString("call_id", id); putString("name", name)
            putParcelable(
                TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                Uri.fromParts(PhoneAccount.SCHEME_SIP, id, null),
            )
        }
        context.getSystemService(TelecomManager::class.java).addNewIncomingCall(handle(context), extras)
        // Stop ringing once the call offer expires.
        Handler(Looper.getMainLooper()).postDelayed({
            // Does nothing if the call was answered or finished before it expired.
            if (ringing.contains(id)) finish(context, id)
        }, expiresAt - System.currentTimeMillis())
        event(mapOf("id" to id, "name" to name, "action" to "incoming"))
    }

    fun finish(context: Context, id: String) {
        ringing.remove(id)
        capabilities.remove(id)
        // Disconnects and then destroys the connection only if one was tracked. The map entry is
        // removed first.
        connections.remove(id)?.apply {
            setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
            destroy()
        }
        // The foreground service and notification belong to the current call only. Finishing
        // another id leaves them up.
        if (currentId == id) {
            currentId = null
            context.stopService(Intent(context, NorrivelCallService::class.java))
            context.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION)
        }
    }

    // Reports a declined ringing call to the server, then runs complete.
    fun decline(context: Context, id: String, complete: () -> Unit = {}) {
        // Removed before the checks, so each capability can be sent at most once.
        val capability = capabilities.remove(id)
        val origin = context.getSharedPreferences("norrivel-calling", Context.MODE_PRIVATE)
            .getString("apiOrigin", null)
        // Every path runs complete, whether nothing is sent, the request fails or it succeeds.
        if (!ringing.contains(id) || capability == null || origin == null) {
            complete()
            return
        }
        Thread {
            try {
                val connection = URL("$origin/api/v1/mobile-call-decline")
                    .openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { stream ->
                    stream.write(
                        JSONObject(mapOf("call_id" to id, "capability" to capability))
                            .toString().toByteArray()
                    )
                }
                // Opening the response stream makes the request actually go out. Network errors
                // are swallowed in the catch below.
                connection.inputStream.close()
                connection.disconnect()
            } catch (error: Exception) {
            } finally {
                complete()
            }
        }.start()
    }

    // Delivers the event, or queues it (at most 64) until a listener is ready.
    fun event(value: Map<String, Any>) {
        // Reads emit and ready under the lock but invokes the listener outside it, so the listener
        // can call back in without deadlock.
        val delivery = synchronized(pending) {
            emit.takeIf { ready }.also {
                if (it == null) {
                    pending.add(value)
                    // When the 65th event arrives, the oldest queued event is dropped.
                    if (pending.size > 64) pending.removeAt(0)
                }
            }
        }
        delivery?.invoke(value)
    }

    fun notification(context: Context, incoming: Boolean): Notification {
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Sesli aramalar", NotificationManager.IMPORTANCE_HIGH)
        )
        // With no current call, the actions get a random id that matches no call.
        val id = currentId ?: UUID.randomUUID().toString()
        val caller = Person.Builder().setName(currentName).setImportant(true).build()
        val endIntent = intent(context, "end", id)
        return NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.sym_call_incoming).setContentTitle(currentName)
            .setContentIntent(intent(context, "open", id)).setOngoing(true).setCategory(Notification.CATEGORY_CALL)
            .setStyle(
                if (incoming) NotificationCompat.CallStyle.forIncomingCall(caller, endIntent, intent(context, "answer", id))
                else NotificationCompat.CallStyle.forOngoingCall(caller, endIntent)
            ).apply { if (incoming) setFullScreenIntent(intent(context, "open", id), true) }.build()
    }

    fun intent(context: Context, action: String, id: String): PendingIntent {
        if (action == "answer") {
            val answer = Intent(context, NorrivelCallAnswerActivity::class.java).putExtra("call_id", id)
            return PendingIntent.getActivity(
                context,
                "answer:$id".hashCode(),
                answer,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        if (action == "open") {
            // Throws if the package has no launch activity.
            val open = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
                .putExtra("norrivel_action", action).putExtra("call_id", id)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            return PendingIntent.getActivity(
                context, "$action:$id".hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        val requestCode = "$action:$id".hashCode()
        val callbackIntent = Intent(context, NorrivelCallReceiver::class.java)
            .putExtra("norrivel_action", action).putExtra("call_id", id)
        return PendingIntent.getBroadcast(
            context, requestCode, callbackIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    fun handleIntent(intent: Intent?) {
        val id = intent?.getStringExtra("call_id") ?: return
        val action = intent.getStringExtra("norrivel_action") ?: return
        // Removing the action means a redelivered intent does not fire the event again. "open"
        // only brings the app forward.
        intent.removeExtra("norrivel_action")
        if (action != "open") event(mapOf("id" to id, "action" to action))
    }
}
