package expo.modules.creweldcalling

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

// Joins the calls, the push token and the crash journal to JavaScript.
class NorrivelCallingModule : Module() {
  private val context: Context
    get() = appContext.reactContext ?: throw IllegalStateException("Uygulama hazır değil.")

  override fun definition() = ModuleDefinition {
    Name("NorrivelCalling")
    Events("call")

    OnCreate { AndroidCrashDiagnostics.install(context) }

    // Events queued before a listener was ready are delivered first, in order.
    OnStartObserving {
      val queued = synchronized(Calls.pending) {
        Calls.emit = { sendEvent("call", it) }
        Calls.ready = true
        Calls.pending.toList().also { Calls.pending.clear() }
      }
      queued.forEach { sendEvent("call", it) }
    }

    OnStopObserving { synchronized(Calls.pending) { Calls.ready = false } }

    OnNewIntent { Calls.handleIntent(it) }

    AsyncFunction("configure") { incomingEnabled: Boolean, incomingAccount: String?, apiOrigin: String? ->
      context.getSharedPreferences("norrivel-calling", Context.MODE_PRIVATE).edit()
        .putBoolean("incomingEnabled", incomingEnabled).putString("incomingAccount", incomingAccount)
        .putString("apiOrigin", apiOrigin).apply()
    }

    AsyncFunction("getToken") { Calls.token }

    AsyncFunction("lastCrash") { AndroidCrashDiagnostics.read(context) }

    // JavaScript has connected an answered call: it stops ringing and its notification turns ongoing.
    AsyncFunction("connected") { id: String ->
      Calls.ringing.remove(id)
      Calls.connections[id]?.setActive()
      ContextCompat.startForegroundService(context, Intent(context, NorrivelCallService::class.java).putExtra("incoming", false))
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("end") { id: String -> Calls.finish(context, id) }.runOnQueue(Queues.MAIN)
  }
}
