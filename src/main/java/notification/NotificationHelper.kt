package notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat

/** The notification a screen share keeps while it runs in the foreground. */
object NotificationHelper {
    private const val CHANNEL_ID = "screen_share"
    private const val NOTIFICATION_ID = 7301

    fun createNotification(context: Context): Pair<Int, Notification> {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Screen share", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_share)
            .setContentTitle("Sharing your screen")
            .setOngoing(true)
            .build()
        return NOTIFICATION_ID to notification
    }
}
