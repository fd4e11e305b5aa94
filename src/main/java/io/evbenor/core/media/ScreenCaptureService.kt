package io.evbenor.core.media

import android.app.Service
import android.content.Context
import android.content.Intent
import notification.NotificationHelper

class ScreenCaptureService : Service() {

    override fun onBind(p0: Intent?): Nothing? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared so a later startCapture waits for a fresh grant.
        resultData = null
    }

    @Suppress("DEPRECATION")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = NotificationHelper.createNotification(this)
        // Must run right after startForegroundService, before any other work.
        startForeground(notification.first, notification.second)
        // Published only after the service is in the foreground; startCapture polls this value.
        resultData = intent?.getParcelableExtra("DATA")
        // Not restarted with a null intent, which would leave resultData null.
        return START_NOT_STICKY
    }

    companion object {

        var resultData: Intent? = null
            private set

        /** Set when the user refused the capture, so the waiting capture ends. */
        @Volatile var refused = false

        fun createStartIntent(context: Context, resultCode: Int, data: Intent): Intent {
            return Intent(context, ScreenCaptureService::class.java).apply {
                putExtra("ACTION", "START")
                putExtra("RESULT_CODE", resultCode)
                putExtra("DATA", data)
            }
        }
    }
}
