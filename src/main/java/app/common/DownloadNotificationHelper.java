package app.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.galridex.applicationlevel.ApplicationLevel;
import com.spbmacademy.courses.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Notifications of the download service, one per download id: queued/resuming status, progress,
 * processing, and the final downloaded or failed message. Ongoing ones are remembered so they can
 * be cleared when the app's task is removed.
 */
public class DownloadNotificationHelper {

    private static final String CHANNEL_ID = "downloads";
    private static DownloadNotificationHelper instance;

    private final Context context;
    private final NotificationManagerCompat manager;
    private final Set<Integer> ongoing = new HashSet<>();

    private DownloadNotificationHelper(Context context) {
        this.context = context.getApplicationContext();
        this.manager = NotificationManagerCompat.from(this.context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.download_channel_name, "download_channel_name"), NotificationManager.IMPORTANCE_LOW);
            this.context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public static synchronized DownloadNotificationHelper getInstance(Context context) {
        if (instance == null)
            instance = new DownloadNotificationHelper(context);
        return instance;
    }

    public void showStatusNotification(Intent intent, String message, String title, int id) {
        NotificationCompat.Builder builder = builder(title, android.R.drawable.stat_sys_download)
                .setContentText(message)
                .setOngoing(true)
                .setContentIntent(pendingIntent(intent, id));
        notify(id, builder, true);
    }

    public void showProgressNotification(String title, String text, int max, int progress, int id) {
        // A total over 2 GB or still unknown arrives as max <= 0 and shows an indeterminate bar.
        NotificationCompat.Builder builder = builder(title, android.R.drawable.stat_sys_download)
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(Math.max(max, 0), Math.max(progress, 0), max <= 0);
        notify(id, builder, true);
    }

    public void showProcessingNotification(String title, int id) {
        NotificationCompat.Builder builder = builder(title, android.R.drawable.stat_sys_download)
                .setContentText(getString(R.string.processing_download, "processing_download"))
                .setOngoing(true)
                .setProgress(0, 0, true);
        notify(id, builder, true);
    }

    public void showCompletedNotification(String title, int id, Intent intent) {
        NotificationCompat.Builder builder = builder(title, android.R.drawable.stat_sys_download_done)
                .setContentText(getString(R.string.download_completed_tap_to_open, "download_completed_tap_to_open"))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent(intent, id));
        notify(id, builder, false);
    }

    public void showDownloadedNotification(String title, int id) {
        NotificationCompat.Builder builder = builder(title, android.R.drawable.stat_sys_download_done)
                .setContentText(getString(R.string.download_completed, "download_completed"))
                .setAutoCancel(true);
        notify(id, builder, false);
    }

    public void showErrorNotification(String title, int id) {
        NotificationCompat.Builder builder = builder(title, android.R.drawable.stat_notify_error)
                .setContentText(getString(R.string.download_failed, "download_failed"))
                .setAutoCancel(true);
        notify(id, builder, false);
    }

    public void removeNotification(int id) {
        cancelNotification(id);
    }

    public void cancelNotification(int id) {
        ongoing.remove(id);
        manager.cancel(id);
    }

    /** Clears the ongoing notifications, whose service may go with the task. */
    public void clearOnTaskRemoved() {
        for (Integer id : ongoing.toArray(new Integer[0])) {
            cancelNotification(id);
        }
    }

    /** Clears the service's ongoing notifications; a completed or failed download's notification stays. */
    public void cancelAll() {
        clearOnTaskRemoved();
    }

    private NotificationCompat.Builder builder(String title, int icon) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setPriority(NotificationCompat.PRIORITY_LOW);
    }

    private PendingIntent pendingIntent(Intent intent, int id) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void notify(int id, NotificationCompat.Builder builder, boolean isOngoing) {
        if (isOngoing)
            ongoing.add(id);
        else
            ongoing.remove(id);
        try {
            manager.notify(id, builder.build());
        } catch (SecurityException e) {
            // POST_NOTIFICATIONS not granted: downloads go on without notifications.
            e.printStackTrace();
        }
    }

    private String getString(int id, String key) {
        return ApplicationLevel.getInstance().getLocalizedString(id, key);
    }
}
