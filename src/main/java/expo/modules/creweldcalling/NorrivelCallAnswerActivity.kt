package expo.modules.creweldcalling

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import java.util.UUID

class NorrivelCallAnswerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or non-UUID call_id is ignored. The activity still finishes without raising an
        // event.
        val callId = intent?.getStringExtra("call_id")
            ?.takeIf { runCatching { UUID.fromString(it) }.isSuccess }
        if (callId != null) {
            packageManager.getLaunchIntentForPackage(packageName)
                ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                ?.let(::startActivity)
            Calls.event(mapOf("id" to callId, "action" to "answer"))
        }
        // Always closes itself right away, whether or not a call id was valid.
        finish()
    }
}
