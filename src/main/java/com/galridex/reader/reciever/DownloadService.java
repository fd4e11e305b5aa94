/*
 * Runs downloads of course items as a started service and reports each state change through local
 * broadcasts, stored download entries and notifications. A start intent either replays the
 * manager's existing downloads for resumption or becomes one download request. Each request is
 * tagged "courseId-itemId" and carries a string map of type, title, recording id, quality and
 * discussion flag, which every later callback reads back. Finished files go through
 * DownloadProcessingTask, which unpacks archives, fetches the course report and registers the
 * download with the server before the item is marked DOWNLOADED or torn down through
 * finishWithStatus. Success and every failure path end in removeDownload, whose callback stops the
 * service once no work is reported.
 */
package com.galridex.reader.reciever;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.CoursePdfPlayerActivity;
import com.galridex.reader.activity.CourseTocActivity2;
import com.galridex.reader.activity.ExoPlayerActivity;
import com.galridex.reader.activity.LiveClassActivity;
import com.galridex.reader.utility.CourseDecryptManager;
import com.spbmacademy.courses.R;

import app.common.SessionUtility;
import app.common.DownloadNotificationHelper;
import app.common.AppUtils;
import app.common.DownloadUtils;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

import lk.a_2;
import lk.d_2;
import lk.e_2;
import lk.l_2;
import lk.o_2;
import lk.p_2;
import lk.r_2;
import lk.t_2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vk.c_2;
import vk.f_2;

import api.client.ApiClient;
import api.client.ApiResponse;

public class DownloadService extends Service {

    private LocalBroadcastManager broadcastManager;
    private ApplicationLevel applicationLevel;
    /**
     * Assigned from e_2.a.a() in onCreate and reassigned the same way in enqueueDownload; both
     * places pass downloadListener to B right after assigning, and stopServiceIfIdle calls close()
     * on whatever instance the field holds.
     */
    private e_2 downloadManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is only driven through startService
        // intents.
        return null;
    }

    @Override
    public void onCreate() {
        // All progress intents go through this in-process broadcaster; broadcastProgress also
        // creates it if the field is still null.
        broadcastManager = LocalBroadcastManager.getInstance(DownloadService.this);
        applicationLevel = ApplicationLevel.getInstance();
        downloadManager = e_2.a.a();
        downloadManager.B(downloadListener);
    }

    @Override
    public void onLowMemory() {
        // Only warns the user; no download is paused or dropped here.
        Toast.makeText(this, applicationLevel.getLocalizedString(R.string.low_memory_message, "low_memory_message"), Toast.LENGTH_LONG).show();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start creates its own background thread, so calls to handleDownloadStatus or
        // enqueueDownload run off the main thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments");
        thread.start();
        Looper serviceLooper = thread.getLooper();
        Handler mServiceHandler = new Handler(serviceLooper);
        // With RESUME_DOWNLOAD, w is given a callback that takes a list of downloads and hands it
        // to resumeDownloads with this thread's handler. Otherwise the intent is posted and the
        // looper is quit right away; quitSafely still delivers messages queued before it, so the
        // post runs. A null intent also takes the else branch and enqueueDownload ignores it.
        if (null != intent && intent.hasExtra("RESUME_DOWNLOAD")) {
            downloadManager.w((downloads) -> resumeDownloads(mServiceHandler, downloads));
        } else {
            mServiceHandler.post(() -> handleStartIntent(intent));
            thread.quitSafely();
        }
        // START_NOT_STICKY: the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * Every task is posted before the looper is quit, because quitSafely runs messages already
     * queued but rejects later ones; an empty list just ends the thread.
     */
    private void resumeDownloads(Handler mServiceHandler, List<? extends a_2> downloads) {
        for (a_2 task : downloads) {
            mServiceHandler.post(() -> handleDownloadStatus(task));
        }
        mServiceHandler.getLooper().quitSafely();
    }

    private void handleStartIntent(Intent intent) {
        enqueueDownload(intent);
    }

    /**
     * After removing the id, z is called with false and a callback that passes its Boolean on to
     * stopServiceIfIdle. Any exception is printed and swallowed, which leaves the service running.
     */
    private void removeDownload(int downloadId) {
        SessionUtility storage = SessionUtility.getInstance(DownloadService.this);
        if (null != downloadManager) {
            try {
                downloadManager.remove(downloadId);
                downloadManager.z(false, (isDownloadManagerBusy) -> stopServiceIfIdle(storage, isDownloadManagerBusy));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * URL and COURSE_PATH go to the request constructor, and the optional extras get fixed
     * fallbacks so later map lookups always find the key. Example: an intent without QUALITY and
     * with ALLOW_DISCUSSION=true yields QUALITY as an empty string and ALLOW_DISCUSSION "true".
     * ITEM_TYPE and TITLE are copied as given.
     */
    private void enqueueDownload(Intent intent) {
        if (null != intent) {
            HashMap<String, String> hm = new HashMap<>();
            r_2 request = null;

            final String c_id = intent.getStringExtra("COURSE_ID");
            final String i_id = intent.getStringExtra("ITEM_ID");
            final String url = intent.getStringExtra("DOWNLOAD_URL");
            final String cPath = intent.getStringExtra("COURSE_PATH");
            final String title = intent.getStringExtra("ITEM_TITLE");
            final String itemType = intent.getStringExtra("ITEM_TYPE");

            if(intent.hasExtra("RECORDING_ID")) {
                hm.put("RECORDING_ID", intent.getStringExtra("RECORDING_ID"));
            } else {
                hm.put("RECORDING_ID", "");
            }

            if (intent.hasExtra("QUALITY")) {
                hm.put("QUALITY", intent.getStringExtra("QUALITY"));
            } else {
                hm.put("QUALITY", "");
            }

            // Kept as the text "true" or "false" because the map holds strings; the
            // DownloadProcessingTask constructor turns it back into a boolean with equals("true").
            if (intent.hasExtra("ALLOW_DISCUSSION") && intent.getBooleanExtra("ALLOW_DISCUSSION", false)) {
                hm.put("ALLOW_DISCUSSION", "true");
            } else {
                hm.put("ALLOW_DISCUSSION", "false");
            }

            hm.put("ITEM_TYPE", itemType);
            hm.put("TITLE", title);

            request = new r_2(url, cPath);
            request.j(p_2.HIGH);
            request.i(o_2.ALL);
            // The tag carries "courseId-itemId" so listener callbacks can find the item again
            request.k(c_id + "-" + i_id);
            // The map wrapped here is read back through M().c() on each task, which is how
            // handleDownloadStatus, startProcessing and the listener recover type, title, quality
            // and recording id.
            request.f(new f_2(hm));

            // Recreate the download manager if it has been closed
            if (downloadManager.b()) {
                downloadManager = e_2.a.a();
                downloadManager.B(downloadListener);
            }

            // The first lambda receives the request and goes to onDownloadQueued, the second
            // receives an error and goes to onEnqueueError; both use the ids and type captured
            // from this intent rather than the tag.
            downloadManager.A(request, (item) -> onDownloadQueued(c_id, i_id, itemType, item), (error) -> onEnqueueError(c_id, i_id, itemType, error));

        }
    }

    /**
     * Stops only when the Boolean is false and the stored entries show no active download. It then
     * passes the listener to j, closes the manager, cancels all download notifications and stops
     * the service; a thrown exception is printed and the service stays up.
     */
    private void stopServiceIfIdle(SessionUtility storage, Boolean isDownloadManagerBusy) {
        if (!isDownloadManagerBusy) {
            if (DownloadUtils.hasActiveDownloads(storage)) {
                return;
            }
            try {
                downloadManager.j(downloadListener);
                downloadManager.close();
                DownloadNotificationHelper.getInstance(this).cancelAll();
                DownloadService.this.stopSelf();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes any partial content and its stored entry, then broadcasts ERROR with -1 as the
     * download id because no request object reaches this path.
     */
    private void onEnqueueError(String c_id, String i_id, String itemType, d_2 error) {
        clearDownloadData(c_id, i_id);
        broadcastProgress(c_id, i_id, itemType, "ERROR", 0, -1);
    }

    /**
     * Broadcasts QUEUED with the request's own id, the same id later progress broadcasts carry,
     * and shows the starting notification built from the request's extras map.
     */
    private void onDownloadQueued(String c_id, String i_id, String itemType, r_2 item) {
        broadcastProgress(c_id, i_id, itemType, "QUEUED", 0, item.getId());
        showStatusNotification(applicationLevel.getLocalizedString(R.string.starting_download, "starting_download"), c_id, i_id, itemType, item.getId(), item.M().c());
    }

    /**
     * Called only while resuming. The tag is split on "-", so "12-34" gives course 12 and item 34.
     * COMPLETED restarts post-processing; FAILED, REMOVED, DELETED and CANCELLED delete content
     * and finish as FAILED; PAUSED and QUEUED pass the id to C. Any other status leaves message
     * null, and the status notification at the end is shown in every case.
     */
    private void handleDownloadStatus(a_2 downloadInfo) {
        String[] tags = downloadInfo.getTag().split("-");
        String c_id = tags[0];
        String i_id = tags[1];
        Map<String, String> map = downloadInfo.M().c();
        String itemType = map.get("ITEM_TYPE");
        String title = map.get("TITLE");
        String message = null;

        if (downloadInfo.getStatus() == t_2.COMPLETED) {
            message = applicationLevel.getLocalizedString(R.string.processing_download, "processing_download");
            startProcessing(downloadInfo);
        } else if (downloadInfo.getStatus() == t_2.FAILED ||
                downloadInfo.getStatus() == t_2.REMOVED ||
                downloadInfo.getStatus() == t_2.DELETED ||
                downloadInfo.getStatus() == t_2.CANCELLED) {
            message = applicationLevel.getLocalizedString(R.string.download_failed, "download_failed");
            finishWithStatus(title, c_id, i_id, itemType, downloadInfo.getId(), "FAILED");
        } else if (downloadInfo.getStatus() == t_2.PAUSED ||
                downloadInfo.getStatus() == t_2.QUEUED) {
            message = applicationLevel.getLocalizedString(R.string.resuming_download, "resuming_download");
            downloadManager.C(downloadInfo.getId());
        }

        showStatusNotification(message, c_id, i_id, itemType, downloadInfo.getId(), downloadInfo.M().c());
    }

    /**
     * Stores and broadcasts PROCESSING before the background task starts, so screens show the item
     * as processing while unpacking and both server calls run.
     */
    private void startProcessing(a_2 downloadInfo) {
        String[] tags = downloadInfo.getTag().split("-");
        String c_id = tags[0];
        String i_id = tags[1];
        Map<String, String> map = downloadInfo.M().c();

        String recordingId = map.get("RECORDING_ID");
        String itemType = map.get("ITEM_TYPE");
        String quality = map.get("QUALITY");

        SessionUtility storage = SessionUtility.getInstance(DownloadService.this);
        DownloadUtils.setDownloadStatus(storage, c_id, i_id, "PROCESSING", downloadInfo.getId());
        broadcastProgress(c_id, i_id, itemType, "PROCESSING", 0, downloadInfo.getId());
        showProcessingNotification(map.get("TITLE"), downloadInfo.getId());

        // THREAD_POOL_EXECUTOR lets several finished downloads be processed in parallel instead of
        // queuing behind AsyncTask's serial default; the file path handed over comes from
        // downloadInfo.R1().
        new DownloadProcessingTask(storage, c_id, i_id, map.get("TITLE"), itemType, recordingId, downloadInfo.getId(), downloadInfo.R1().getPath(), map.get("ALLOW_DISCUSSION"), quality).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shared by the listener's cancel, error and delete callbacks: it drops the stored entry
     * first, then finishWithStatus deletes content, broadcasts the given status and removes the
     * download.
     */
    private void handleTerminalStatus(a_2 downloadInfo, String status) {
        String[] tags = downloadInfo.getTag().split("-");
        String c_id = tags[0];
        String i_id = tags[1];
        Map<String, String> map = downloadInfo.M().c();
        String itemType = map.get("ITEM_TYPE");
        String title = map.get("TITLE");
        SessionUtility storage = SessionUtility.getInstance(DownloadService.this);
        DownloadUtils.removeDownloadEntry(storage, c_id, i_id);
        finishWithStatus(title, c_id, i_id, itemType, downloadInfo.getId(), status);
    }

    /**
     * Common end of every non-success path. Content and entry are deleted, progress -1 is
     * broadcast, and a status ending in DELETED only cancels the notification while FAILED,
     * CANCELLED, ERROR, PROCESSING_ERROR or ERROR412 show an error notification. removeDownload
     * runs last, so the idle check happens after the entry is gone.
     */
    private void finishWithStatus(String title, String c_id, String i_id, String itemType, int downloadId, String status) {
        clearDownloadData(c_id, i_id);
        broadcastProgress(c_id, i_id, itemType, status, -1, downloadId);
        if (status.endsWith("DELETED")) {
            cancelNotification(downloadId);
        } else {
            showErrorNotification(title, downloadId);
        }
        removeDownload(downloadId);
    }

    /**
     * Each callback with a body recovers course and item ids from the tag and the type from the
     * extras map before storing or broadcasting; callbacks with empty bodies ignore their events.
     */
    l_2 downloadListener = new l_2() {

        @Override
        public void k(a_2 downloadTask) {
            // Same route handleDownloadStatus takes for a COMPLETED task.
            startProcessing(downloadTask);
        }

        @Override
        public void o(a_2 downloadTask) {

        }

        @Override
        public void i(a_2 downloadTask) {
            // Stores PAUSED, broadcasts the task's t0() value as progress and removes the item's
            // notification.
            String[] tags = downloadTask.getTag().split("-");
            String c_id = tags[0];
            String i_id = tags[1];
            Map<String, String> map = downloadTask.M().c();
            String itemType = map.get("ITEM_TYPE");
            SessionUtility storage = SessionUtility.getInstance(DownloadService.this);
            DownloadUtils.setDownloadStatus(storage, c_id, i_id, "PAUSED", downloadTask.getId());
            broadcastProgress(c_id, i_id, itemType, "PAUSED", downloadTask.t0(), downloadTask.getId());
            removeNotification(downloadTask.getId());
        }

        @Override
        public void q(a_2 downloadTask) {
            // Cancellation deletes content and ends through the error notification path with
            // status CANCELLED.
            handleTerminalStatus(downloadTask, "CANCELLED");
        }

        @Override
        public void a(a_2 downloadTask, c_2 downloadBlock, int blockCount) {

        }

        @Override
        public void n(a_2 downloadTask) {
            // Stores DOWNLOADING so the entry counts as active, then broadcasts the current t0()
            // value.
            String[] tags = downloadTask.getTag().split("-");
            String c_id = tags[0];
            String i_id = tags[1];
            Map<String, String> map = downloadTask.M().c();
            String itemType = map.get("ITEM_TYPE");
            SessionUtility storage = SessionUtility.getInstance(DownloadService.this);
            DownloadUtils.setDownloadStatus(storage, c_id, i_id, "DOWNLOADING", downloadTask.getId());
            broadcastProgress(c_id, i_id, itemType, "DOWNLOADING", downloadTask.t0(), downloadTask.getId());
        }

        @Override
        public void d(a_2 downloadTask, d_2 error, Throwable throwable) {
            // The error object and throwable are not inspected; every such failure is reported as
            // ERROR.
            handleTerminalStatus(downloadTask, "ERROR");
        }

        @Override
        public void y(a_2 task) {
            // DELETED makes finishWithStatus cancel the notification rather than show an error
            // one.
            handleTerminalStatus(task, "DELETED");
        }

        @Override
        public void l(a_2 task) {

        }

        @Override
        public void w(a_2 downloadTask) {

        }

        @Override
        public void b(a_2 downloadTask, long speed, long progress) {
            // The speed and progress arguments are not read; the progress broadcast uses t0(), and
            // the notification shows o0() and getTotal() formatted as "done/total", both cast to
            // int for the progress bar. Unlike n and c, nothing is written to storage here.
            String[] tags = downloadTask.getTag().split("-");

            String title = (String) downloadTask.M().c().get("TITLE");
            String c_id = tags[0];
            String i_id = tags[1];
            String itemType = downloadTask.M().c().get("ITEM_TYPE");

            broadcastProgress(c_id, i_id, itemType, "DOWNLOADING", downloadTask.t0(), downloadTask.getId());
            String points = DownloadUtils.formatSize(downloadTask.o0()) + "/" + DownloadUtils.formatSize(downloadTask.getTotal());
            DownloadNotificationHelper.getInstance(DownloadService.this).showProgressNotification(title, points, (int) downloadTask.getTotal(), (int) downloadTask.o0(), downloadTask.getId());
        }

        @Override
        public void c(a_2 downloadTask, List<? extends c_2> downloadBlocks, int blockCount) {
            // Same storage write and broadcast as n; the block list and count are not used.
            String[] tags = downloadTask.getTag().split("-");
            String c_id = tags[0];
            String i_id = tags[1];
            Map<String, String> map = downloadTask.M().c();
            String itemType = map.get("ITEM_TYPE");
            SessionUtility storage = SessionUtility.getInstance(DownloadService.this);
            DownloadUtils.setDownloadStatus(storage, c_id, i_id, "DOWNLOADING", downloadTask.getId());
            broadcastProgress(c_id, i_id, itemType, "DOWNLOADING", downloadTask.t0(), downloadTask.getId());
        }

        @Override
        public void j(a_2 downloadTask, boolean success) {
            // Stores and broadcasts QUEUED whatever the success flag says.
            String[] tags = downloadTask.getTag().split("-");
            String c_id = tags[0];
            String i_id = tags[1];
            String itemType = downloadTask.M().c().get("ITEM_TYPE");
            SessionUtility storage = SessionUtility.getInstance(DownloadService.this);
            DownloadUtils.setDownloadStatus(storage, c_id, i_id, "QUEUED", downloadTask.getId());
            broadcastProgress(c_id, i_id, itemType, "QUEUED", downloadTask.t0(), downloadTask.getId());
        }
    };

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only records the flag in storage and lets the notification helper react; running
        // downloads are left as they are.
        SessionUtility storage = SessionUtility.getInstance(DownloadService.this);
        storage.setTaskRemoved(true);
        DownloadNotificationHelper.getInstance(DownloadService.this).clearOnTaskRemoved();
    }

    /**
     * Deletes the item's files before its stored entry, so a failure leaves neither behind for the
     * UI to show.
     */
    private void clearDownloadData(String c_id, String i_id) {
        SessionUtility storage = SessionUtility.getInstance(DownloadService.this);
        DownloadUtils.deleteDownloadedContent(c_id, i_id, this);
        DownloadUtils.removeDownloadEntry(storage, c_id, i_id);
    }

    private void showErrorNotification(String fileName, int id) {
        DownloadNotificationHelper.getInstance(this).showErrorNotification(fileName, id);
    }

    private void removeNotification(int downloadId) {
        DownloadNotificationHelper.getInstance(this).removeNotification(downloadId);
    }

    /**
     * Chooses the screen opened from the notification. Audio, video and any type containing "pdf"
     * open the course contents screen; every other type, liveclass included, opens the live class
     * screen set to show the recording named by RECORDING_ID. message can be null when
     * handleDownloadStatus matched no status.
     */
    private void showStatusNotification(String message, String course_id, String i_id, String itemType, int downloadId, Map<String, String> map) {
        Intent intent = null;
        if (itemType.equals("audio") || itemType.equals("video") || itemType.contains("pdf")) {
            intent = new Intent(DownloadService.this, CourseTocActivity2.class);
            intent.putExtra("IS_DOWNLOADED", false);
            intent.putExtra("IS_ITEM_DOWNLOADABLE", true);
            intent.putExtra("TITLE", map.get("TITLE"));
            intent.putExtra("COURSE_ID", course_id);
            intent.putExtra("COURSE_TYPE", "normal");
            intent.putExtra("IS_SAMPLE", false);
        } else {
            intent = new Intent(getApplicationContext(), LiveClassActivity.class);
            intent.putExtra("URL", "");
            intent.putExtra("COURSE_ID", course_id);
            intent.putExtra("COURSE_TYPE", "normal");
            intent.putExtra("ITEM_TITLE", map.get("TITLE"));
            intent.putExtra("TITLE", map.get("TITLE"));
            intent.putExtra("TIME_TO_LIVE", 0);
            intent.putExtra("IS_LIVE", false);
            intent.putExtra("SHOW_RECORDING", true);
            intent.putExtra("SHOW_RECORDING2", true);
            intent.putExtra("RECORDING_ID", map.get("RECORDING_ID"));
            intent.putExtra("IS_STREAM_ENDED", true);
            intent.putExtra("PRE_LIVE_MESSAGE", "");
            intent.putExtra("POST_LIVE_MESSAGE", "");
            intent.putExtra("START_DATE", "");
            intent.putExtra("ITEM_ID", i_id);
        }
        DownloadNotificationHelper.getInstance(this).showStatusNotification(intent, message, map.get("TITLE"), downloadId);
    }

    /**
     * Builds the intent opened from the completion notification from metadata read through
     * CourseDecryptManager. PDF types get password and permission flags, video and audio get a
     * content URI, and any other type, such as liveclass, leaves intent null and falls back to the
     * plain downloaded notification.
     */
    private void showCompletedNotification(String c_id, String i_id, String itemType, String fileName, int id, boolean allowDiscussion) {
        String errorMessage = null;
        Intent intent = null;
        // The manager is opened on download directory / user id / course id, e.g. D/u/7 for
        // directory D, user u and course 7.
        CourseDecryptManager courseUtils = CourseDecryptManager.getInstance(c_id, DownloadUtils.getDownloadDirectory(this) + File.separator + ApplicationLevel.getInstance().getUserId() + File.separator + c_id);
        if (itemType.contains("pdf")) {
            boolean allowDownload = false;
            boolean allowWatermark = false;
            String password = "";
            try {
                JSONObject pdfInfo = new JSONObject(courseUtils.getPdfInfo(i_id));
                if (pdfInfo.has("availability")) {
                    // A timebased PDF is flagged unless now lies strictly between startTime and
                    // endTime: with start 1000 and end 2000, now 1500 passes while 1000 or 2000
                    // set errorMessage. The message only rides along as ERROR_MESSAGE; the intent
                    // is built either way.
                    if (pdfInfo.getString("availability").equalsIgnoreCase("timebased")) {
                        long currentTime = System.currentTimeMillis();
                        if (currentTime <= pdfInfo.getLong("startTime") || currentTime >= pdfInfo.getLong("endTime")) {
                            String startDate = AppUtils.formatDate(pdfInfo.getLong("startTime"), "dd/MM/yyyy hh:mm aaa");
                            String endDate = AppUtils.formatDate(pdfInfo.getLong("endTime"), "dd/MM/yyyy hh:mm aaa");
                            errorMessage = applicationLevel.getLocalizedFormat(R.string.item_availability_alert, "item_availability_alert", startDate, endDate);
                        }
                    }
                }

                // The password comes from "p" when present, otherwise from
                // galridex:resource/galridex:password. If parsing fails the defaults stay (no
                // download, no watermark, empty password), and the intent is still built.
                if (pdfInfo.has("p")) {
                    password = pdfInfo.getString("p");
                } else {
                    JSONObject object = pdfInfo.getJSONObject("galridex:resource");
                    password = object.getString("galridex:password");
                }
                if (pdfInfo.has("allowDownload")) {
                    allowDownload = pdfInfo.getBoolean("allowDownload");
                }

                if (pdfInfo.has("allowWatermark")) {
                    allowWatermark = pdfInfo.getBoolean("allowWatermark");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            String path = courseUtils.getPdfPath(i_id);

            intent = new Intent(DownloadService.this, CoursePdfPlayerActivity.class);
            intent.putExtra("TITLE", fileName);
            intent.putExtra("ITEM_ID", i_id);
            intent.putExtra("IS_DOWNLOADED", false);
            intent.putExtra("ALLOW_DOWNLOAD", allowDownload);
            intent.putExtra("ALLOW_WATER_MARK", allowWatermark);
            intent.putExtra("IS_ITEM_DOWNLOADABLE", true);
            intent.putExtra("PASS", password);
            intent.putExtra("PATH", path);
            intent.putExtra("COURSE_ID", c_id);
            intent.putExtra("COURSE_TYPE", "normal");
            intent.putExtra("INDEX", "");
            intent.putExtra("IS_SAMPLE", false);
            intent.putExtra("ALLOW_DISCUSSION", allowDiscussion);
            intent.putExtra("FROM_NOTIFICATION", true);
            if (null != errorMessage) {
                intent.putExtra("ERROR_MESSAGE", errorMessage);
            }
            intent.putExtra("IS_COMPLETED", false);
        } else if (itemType.equals("video") || itemType.equals("audio")) {
            // isAudio is passed to the player as IS_AUDIO, and the URI comes from the getter
            // matching the type.
            boolean isAudio = false;
            Uri uri = null;
            if (itemType.equals("video")) {
                isAudio = false;
                uri = courseUtils.getVideoUri(i_id);
            } else {
                isAudio = true;
                uri = courseUtils.getAudioUri(i_id);
            }

            // A parse failure is only printed; errorMessage stays null and the player intent is
            // still built.
            try {
                JSONObject videoInfo = new JSONObject(courseUtils.getMediaInfo(i_id));
                if (videoInfo.has("galridex:availability")) {
                    if (videoInfo.getString("galridex:availability").equalsIgnoreCase("timebased")) {
                        // For media the server's galridex:isAvailable flag decides, and a missing
                        // flag means available. Unlike the PDF branch, the device clock is not
                        // checked.
                        if (videoInfo.optBoolean("galridex:isAvailable", true) == false) {
                            String startDate = AppUtils.formatDate(videoInfo.getLong("galridex:startTime"), "dd/MM/yyyy hh:mm aaa");
                            String endDate = AppUtils.formatDate(videoInfo.getLong("galridex:endTime"), "dd/MM/yyyy hh:mm aaa");
                            errorMessage = applicationLevel.getLocalizedFormat(R.string.item_availability_alert, "item_availability_alert", startDate, endDate);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            intent = new Intent(DownloadService.this, ExoPlayerActivity.class);
            intent.setData(uri);
            intent.putExtra("IS_ITEM_DOWNLOADED", true);
            intent.putExtra("IS_ITEM_DOWNLOADABLE", true);
            intent.putExtra("IS_DOWNLOADED", false);
            intent.putExtra("IS_COMPLETED", false);
            intent.putExtra("COURSE_ID", c_id);
            intent.putExtra("COURSE_TYPE", "normal");
            intent.putExtra("SEEK_TO", 0);
            intent.putExtra("ITEM_TITLE", fileName);
            intent.putExtra("IS_SAMPLE", false);
            intent.putExtra("IS_AUDIO", isAudio);
            intent.putExtra("ALLOW_DISCUSSION", allowDiscussion);
            intent.putExtra("ITEM_DESCRIPTION", "");
            intent.putExtra("FROM_NOTIFICATION", true);
            intent.putExtra("ALLOW_WATER_MARK", true);
            intent.putExtra("INDEX", "");
            if (null != errorMessage) {
                intent.putExtra("ERROR_MESSAGE", errorMessage);
            }
            // putExtra returns the same intent, so the action is set on the intent passed to the
            // notification.
            intent.putExtra("ITEM_ID", i_id).setAction("com.google.android.exoplayer.demo.action.VIEW");
        }

        // intent is null only for types outside the pdf, video and audio branches.
        if (null != intent) {
            DownloadNotificationHelper.getInstance(this).showCompletedNotification(fileName, id, intent);
        } else {
            DownloadNotificationHelper.getInstance(this).showDownloadedNotification(fileName, id);
        }
    }

    /**
     * Runs the post-download steps off the main thread and returns one of three strings, "true",
     * "PROCESSING_ERROR" or "ERROR412", which onPostExecute turns into success or
     * finishWithStatus. Fields are set once in the constructor and read from both threads.
     */
    private class DownloadProcessingTask extends AsyncTask<Void, Void, String> {

        SessionUtility storage;
        String courseId, itemId, itemType, recordingId, filePath, title, quality;
        int downloadId;
        boolean allowDiscussion = false;

        private DownloadProcessingTask(SessionUtility storage, String courseId, String itemId, String title, String itemType, String recordingId, int downloadId, String filePath, String allowDiscussion, String quality) {
            this.storage = storage;
            this.courseId = courseId;
            this.itemId = itemId;
            this.itemType = itemType;
            this.recordingId = recordingId;
            this.downloadId = downloadId;
            this.filePath = filePath;
            this.title = title;
            this.quality = quality;

            this.allowDiscussion = allowDiscussion.equals("true");
        }

        @Override
        protected String doInBackground(Void... params) {

            boolean isPdf = false;

            try {
                // For /a/b/c/d/e/f.pdf the four cuts at the last '/' give /a/b/c/d/e, /a/b/c/d,
                // /a/b/c and finally /a/b, which is stored with an empty value; the PDF itself is
                // not unpacked.
                if (filePath.endsWith(".pdf")) {
                    isPdf = true;
                    String temp = this.filePath.substring(0, this.filePath.lastIndexOf('/'));
                    String temp1 = temp.substring(0, temp.lastIndexOf('/'));
                    String temp2 = temp1.substring(0, temp1.lastIndexOf('/'));
                    String path = temp2.substring(0, temp2.lastIndexOf('/'));
                    this.storage.putString(path, "");
                }

                if (false == isPdf) {
                    File courseZipFile = new File(this.filePath);
                    ZipFile courseZipArchive = new ZipFile(courseZipFile);

                    // Entries go into the archive's own directory; for /a/b/c/d/e/x.zip that is
                    // /a/b/c/d/e, and /a/b/c is stored with an empty value, one level lower than
                    // the PDF case.
                    String temp = this.filePath.substring(0, this.filePath.lastIndexOf('/'));
                    File courseDestinationFile = new File(temp);

                    String temp1 = temp.substring(0, temp.lastIndexOf('/'));
                    String temp2 = temp1.substring(0, temp1.lastIndexOf('/'));

                    this.storage.putString(temp2, "");

                    Enumeration entries = courseZipArchive.entries();

                    while (entries.hasMoreElements()) {
                        final ZipEntry entry = (ZipEntry) entries.nextElement();

                        // One failing entry closes the archive and aborts with PROCESSING_ERROR,
                        // leaving already extracted entries and the zip in place; only a full
                        // extraction deletes the zip.
                        try {
                            DownloadUtils.extractZipEntry(courseZipArchive, entry, courseDestinationFile, temp);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            courseZipArchive.close();
                            return "PROCESSING_ERROR";
                        }
                    }

                    courseZipArchive.close();
                    courseZipFile.delete();
                }

                // Live class recordings are recorded by recording id and skip both server calls,
                // so their result depends only on extraction.
                if (itemType.equals("liveclass")) {
                    storage.addDownloadedItem(recordingId);
                    return "true";
                }

                // Wait up to ten seconds for a network connection
                if (!AppUtils.isNetworkAvailable(DownloadService.this)) {
                    // Polls once a second at most ten times and carries on whether or not the
                    // network returned; an interrupt only cuts that sleep short.
                    for (int i = 0; i < 10; i++) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {

                        }
                        if (AppUtils.isNetworkAvailable(DownloadService.this)) {
                            break;
                        }
                    }
                }


                // Starting from a placeholder response means the status check below still has an
                // object when the GET throws IOException or IllegalStateException.
                ApiResponse response = new ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE);

                Map<String, String> params2 = new HashMap<>();
                try {
                    response = ApiClient.get("courses/" + courseId + "/report/get", params2);
                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                }

                if (response.getStatusCode() == HttpsURLConnection.HTTP_OK) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("course_id", courseId);
                        // The report is saved wrapped with its course_id, not as the raw body.
                        obj.put("report", new JSONObject(response.getBody()));
                        storage.saveCourseReport(courseId, obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "PROCESSING_ERROR";
                    }
                } else {
                    return "PROCESSING_ERROR";
                }

                // params2 went out empty with the report GET and is reused for the registration
                // POST with device id, model, item id, apiVersion 2 and, when non-empty, the
                // quality chosen at enqueue time.
                params2.put("deviceId", AppUtils.getDeviceId(DownloadService.this));
                params2.put("model", ApplicationLevel.getInstance().getDeviceInfo());
                params2.put("courseItemId", itemId);

                params2.put("apiVersion", "2");
                if (quality != null && !quality.isEmpty()) {
                    params2.put("quality", quality);
                }

                // An IOException from this POST is not caught here and ends in the outer catch as
                // PROCESSING_ERROR.
                ApiResponse downloadedCoursesResponse = ApiClient.post("/offline/courses/" + courseId + "/downloaded", params2);

                if (downloadedCoursesResponse.getStatusCode() == HttpsURLConnection.HTTP_OK) {
                    try {

                        JSONObject ob = new JSONObject(downloadedCoursesResponse.getBody());
                        JSONArray jArray = ob.getJSONArray("downloadedCourses");

                        String data = jArray.toString();

                        storage.setDownloadedCourseId(courseId);
                        storage.saveDownloadedCourses(data);

                        // PDF items are not added to the downloaded item list here; only unpacked
                        // archives are.
                        if (!isPdf) {
                            storage.addDownloadedItem(itemId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return "PROCESSING_ERROR";
                    }
                } else if (downloadedCoursesResponse.getStatusCode() == HttpsURLConnection.HTTP_PRECON_FAILED) {
                    // Kept apart from PROCESSING_ERROR so onPostExecute passes ERROR412 through as
                    // the broadcast status.
                    return "ERROR412";
                } else {
                    return "PROCESSING_ERROR";
                }
                return "true";
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "PROCESSING_ERROR";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            switch (result) {
                case "true": {
                    DownloadUtils.setDownloadStatus(storage, courseId, itemId, "DOWNLOADED", downloadId);
                    if (itemType.equals("liveclass")) {
                        DownloadUtils.setRecordingId(storage, courseId, itemId, recordingId);
                    }

                    broadcastProgress(courseId, itemId, itemType, "DOWNLOADED", 100, downloadId);
                    showCompletedNotification(courseId, itemId, itemType, title, downloadId, allowDiscussion);
                    removeDownload(downloadId);
                }
                break;
                case "PROCESSING_ERROR": {
                    finishWithStatus(title, courseId, itemId, itemType, downloadId, result);
                }
                break;
                case "ERROR412": {
                    finishWithStatus(title, courseId, itemId, itemType, downloadId, "ERROR412");
                }
            }
        }
    }

    private void showProcessingNotification(String title, int id) {
        DownloadNotificationHelper.getInstance(this).showProcessingNotification(title, id);
    }

    private void cancelNotification(int downloadId) {
        DownloadNotificationHelper.getInstance(this).cancelNotification(downloadId);
    }

    /**
     * Sends nothing when itemType is null. liveclass items use a separate action string; every
     * other type uses PUBLISH_DOWNLOAD_PROGRESS. Example: a video at progress 42 with download id
     * 5 broadcasts that action with STATUS DOWNLOADING, PROGRESS 42 and DOWNLOAD_ID 5.
     */
    private void broadcastProgress(final String courseId, final String itemId, final String itemType, String status, int progress, int downloadId) {
        if (null == itemType) {
            return;
        }

        String action = "PUBLISH_DOWNLOAD_PROGRESS";

        if (itemType.equals("liveclass")) {
            action = "PUBLISH_LIVE_CLASS_DOWNLOAD_PROGRESS";
        }

        Intent intent = new Intent(action);
        intent.putExtra("ITEM_ID", itemId);
        intent.putExtra("COURSE_ID", courseId);
        intent.putExtra("STATUS", status);
        intent.putExtra("PROGRESS", progress);
        intent.putExtra("DOWNLOAD_ID", downloadId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (null == broadcastManager) {
            broadcastManager = LocalBroadcastManager.getInstance(DownloadService.this);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
