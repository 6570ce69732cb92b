package expo.modules.creweldcalling

import android.app.Service
import android.content.Intent
import android.os.IBinder

class NorrivelCallService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val incoming = intent?.getBooleanExtra("incoming", false) ?: false
        // Uses the same id as Calls' NOTIFICATION, so finish's cancel clears this notification.
        startForeground(Calls.NOTIFICATION, Calls.notification(this, incoming))
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
