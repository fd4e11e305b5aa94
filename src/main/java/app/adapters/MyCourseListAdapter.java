/*
 * Binds a list of course entities into card rows and runs the per-course actions offered from each
 * card: opening, archiving, unhiding, certificate download, importing a course from a picked
 * storage folder, and removing a downloaded course from the device. Each row's download status
 * string ("download", "downloading" or "remove") decides its icon and which overflow options
 * appear. The import and removal tasks rewrite that status in the shared books list and then
 * redraw the whole list. Network work runs in AsyncTask background steps, while the single
 * progressDialog field is shown before each task and dismissed after it on the UI thread.
 * Navigation and archive changes go to the CourseActionListener supplied by the host screen.
 */
package app.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.PopupMenu;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.BookEntity;
import com.spbmacademy.courses.R;

import app.common.SessionUtility;
import app.common.SupportConstants;
import common.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.dialogs.FilterFragment;

import org.json.JSONException;
import org.json.JSONObject;

import api.client.ApiClient;
import api.client.ApiResponse;

public class MyCourseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final SessionUtility storage;
    /**
     * Not final because updateBooks swaps in a new list. No copy is made, so status changes
     * written into these entities are visible through the caller's list as well.
     */
    private ArrayList<BookEntity> books;
    private final RequestManager requestManager;
    private final CourseActionListener courseListener;
    private final ApplicationLevel appLevel;
    /**
     * Shared by both background tasks. It is created on first use in onPreExecute, then dismissed
     * and set to null in onPostExecute, so the next task builds a fresh one with its own style and
     * message.
     */
    private ProgressDialog progressDialog;
    /**
     * Support address shown in the not-downloadable alert. It falls back to
     * SupportConstants.SUPPORT_EMAIL when the stored value is empty.
     */
    private String supportEmailBCC;
    /**
     * archiveView and unarchiveView are set only by the four-argument constructor, which sets
     * exactly one of them. The three-argument constructor leaves both false, and that selects the
     * main-list menus and icons.
     */
    private boolean archiveView = false;
    private boolean unarchiveView = false;
    /**
     * Read from storage only in the three-argument constructor. The archive-side constructor keeps
     * this default of true.
     */
    private boolean archiveCourseSupported = true;
    /**
     * Label for the live chip. The main list uses the "live" string; the archive and unarchive
     * lists use "live_now".
     */
    private final String liveText;

    public MyCourseListAdapter(CourseActionListener courseListener, Context context, ArrayList<BookEntity> allBooks) {
        this.books = allBooks;
        this.courseListener = courseListener;
        this.context = context;
        storage = SessionUtility.getInstance(context);
        requestManager = Glide.with(context);
        appLevel = ApplicationLevel.getInstance();
        // Passes true as the fallback value for this key.
        archiveCourseSupported = storage.getBoolean("archiveCourseSupport", true);
        supportEmailBCC = storage.getString("supportEmailBCC");
        // An empty stored value is replaced by the shared support address.
        if (supportEmailBCC.length() == 0) {
            supportEmailBCC = SupportConstants.SUPPORT_EMAIL;
        }
        liveText = appLevel.getLocalizedString(R.string.live, "live");
    }

    /**
     * Archive-side constructor: isUnArchived true gives the unarchive view, and false gives the
     * archive view.
     */
    public MyCourseListAdapter(CourseActionListener courseListener, Context context, ArrayList<BookEntity> allBooks, boolean isUnArchived) {
        this.books = allBooks;
        this.courseListener = courseListener;
        this.context = context;
        if (isUnArchived) unarchiveView = true;
        else archiveView = true;
        storage = SessionUtility.getInstance(context);
        requestManager = Glide.with(context);
        appLevel = ApplicationLevel.getInstance();
        supportEmailBCC = storage.getString("supportEmailBCC");
        if (supportEmailBCC.length() == 0) {
            supportEmailBCC = SupportConstants.SUPPORT_EMAIL;
        }
        liveText = appLevel.getLocalizedString(R.string.live_now, "live_now");
    }


    /**
     * Callbacks to the host screen. The pos arguments are the adapter positions that bind stored
     * as the archive icon's tag.
     */
    public interface CourseActionListener {
        void onCourseSelected(BookEntity book);

        void onImportCourse(BookEntity entity);

        void onUnarchiveCourse(String id, int pos);

        void onArchiveCourse(String id, int pos);

        void onDownloadCertificate(String id, int pos);
    }

    /**
     * Runs on the background thread of importCourseFromSdcard. It fetches and stores the course
     * report, then registers the course as downloaded for this device and returns the server's
     * downloadedCourses array as a JSON string. It returns "false" when the report request or the
     * retried registration is not 200. It returns "" when registration fails with no network, or
     * when a 200 body lacks the array. The caller treats both "false" and "" as failure.
     */
    private String fetchDownloadedCourses(String bookId) {
        String result = "";
        // If a call throws, response keeps this placeholder, and the placeholder's status code
        // then decides the branch below.
        ApiResponse response = new ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE);
        // The same map is sent empty with the GET and later gains deviceId and model for the POST.
        Map<String, String> params = new HashMap<>();
        try {
            response = ApiClient.get("courses/" + bookId + "/report/get", params);
        } catch (IllegalStateException | IOException ex) {
            ex.printStackTrace();
        }
        // Only a 200 report lets registration go ahead. Any other code returns "false" without
        // touching storage.
        if (response.getStatusCode() == 200) {
            try {
                JSONObject reportObj = new JSONObject();
                reportObj.put("course_id", bookId);
                // The stored report wraps the raw body with its course id, for example {course_id:
                // "b7", report: {...}}. If the body is not a JSON object, saving is skipped but
                // registration still goes ahead.
                reportObj.put("report", new JSONObject(response.getBody()));
                storage.saveCourseReport(bookId, reportObj);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            params.put("deviceId", AppUtils.getDeviceId(context));
            params.put("model", appLevel.getDeviceInfo());

            try {
                response = ApiClient.post("/offline/courses/" + bookId + "/downloaded", params);
            } catch (IllegalStateException | IOException ex) {
                ex.printStackTrace();
            }
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jsonResponse = new JSONObject(response.getBody());
                    result = jsonResponse.getJSONArray("downloadedCourses").toString();
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            } else {
                // One retry only, and only when a network is reported; without one the result
                // stays "".
                if (AppUtils.isNetworkAvailable(context)) {
                    // try again...
                    try {
                        response = ApiClient.post("/offline/courses/" + bookId + "/downloaded", params);
                    } catch (IllegalStateException | IOException ex) {
                        ex.printStackTrace();
                    }
                    if (response.getStatusCode() == 200) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response.getBody());
                            result = jsonResponse.getJSONArray("downloadedCourses").toString();
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        result = "false";
                    }
                }

            }
        } else {
            result = "false";
        }

        return result;
    }

    /**
     * Checks that the picked folder holds a file for this course, then registers the course with
     * the server. doInBackground returns "no_data", "false", "" or the downloadedCourses JSON.
     * onPostExecute maps these either to a reset with an error alert or to a success that stores
     * the list and marks the row as on-device.
     */
    private void importCourseFromSdcard(final String bookId, final Uri chaptersListFileUri) {
        new AsyncTask<Void, Integer, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                boolean found = false;
                String result = "false";
                // Matching is a substring test on file names, so id "12" matches a file named
                // "a12b" as well as one named "12".
                DocumentFile[] filesList = DocumentFile.fromTreeUri(context, chaptersListFileUri).listFiles();
                if (filesList != null) {
                    for (DocumentFile fileUri : filesList) {
                        if (fileUri.getName().contains(bookId)) {
                            found = true;
                            break;
                        }
                    }
                }
                // Without a matching file, no network call is made.
                if (found) {
                    result = fetchDownloadedCourses(bookId);
                } else {
                    result = "no_data";
                }
                return result;
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                // Runs on the UI thread. The shared dialog is dismissed and cleared so the next
                // task creates its own.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // "no_data" means the folder lacked the course. resetDownload puts the row back to
                // "download"; for the "sdcard" type it deletes nothing.
                if (response.equals("no_data")) {
                    resetDownload(bookId, "sdcard");
                    AppUtils.showAlert(context, appLevel.getLocalizedString(R.string.import_course_error, "import_course_error"),
                            appLevel.getLocalizedString(R.string.import_path_error, "import_path_error"));

                } else if (response.equals("false") || response.length() <= 0) {
                    // A server failure or an empty result gets the same reset, with a generic
                    // error message.
                    resetDownload(bookId, "sdcard");
                    String somethingWentWrongMsgTxt = appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong");
                    AppUtils.showAlert(context, appLevel.getLocalizedString(R.string.import_course_error, "import_course_error"), somethingWentWrongMsgTxt);
                } else {
                    // On success the course is recorded as downloaded and the stored
                    // downloaded-course list is replaced by the server's array. The row is set to
                    // "remove", which shows the remove icon and lets the delete option appear in
                    // its overflow menu.
                    storage.addDownloadedCourse(bookId);
                    storage.setDownloadedCourses(response);
                    markAsRemoved(bookId);
                    AppUtils.showAlert(context,
                            appLevel.getLocalizedString(R.string.import_successful, "import_successful"),
                            appLevel.getLocalizedString(R.string.course_import_success_msg, "course_import_success_msg"));
                }

            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Built lazily as a non-cancelable horizontal bar that starts at 0 of 100. An
                // existing dialog is reused and only shown if hidden.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMax(100);
                    progressDialog.setProgress(0);
                    progressDialog.setMessage(appLevel.getLocalizedString(com.paytm.pgsdk.R.string.processing, "processing"));
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }.execute(null, null, null);

    }

    /**
     * Positive button of the import dialog. It closes the dialog and passes the book to the host's
     * onImportCourse callback.
     */
    private void onImportConfirmed(BookEntity book, DialogInterface dialog, int which) {
        dialog.dismiss();
        openCourse(book);
    }

    private static void dismissImportDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Neutral OK button of the delete dialog. It starts the background removal with the course's
     * type, and that type decides whether local files are deleted.
     */
    private void onDeleteConfirmed(BookEntity book, DialogInterface dialog, int which) {
        removeCourseFromDevice(book.getBookId(), book.getCourseType());
    }

    private static void dismissDeleteDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void dismissActivationDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Called after a successful removal from the device. It sets the row back to "download" so the
     * download icon shows again, then redraws all rows.
     */
    private void markAsDownloaded(String bookId) {
        updateDownloadStatus(bookId, "download");
        notifyDataSetChanged();
    }

    /**
     * Called after a successful import. It sets the row to "remove" and clears
     * FilterFragment.coursesUpToDate, a static flag that class exposes.
     */
    private void markAsRemoved(String bookId) {
        FilterFragment.coursesUpToDate = false;
        updateDownloadStatus(bookId, "remove");
        notifyDataSetChanged();
    }

    /**
     * Failure path of an import. It deletes any local files for the type, clears the same static
     * flag and returns the row to "download"; the delete result is ignored.
     */
    private void resetDownload(String bookId, String type) {
        deleteLocalCourseFiles(bookId, type);
        FilterFragment.coursesUpToDate = false;
        updateDownloadStatus(bookId, "download");
        notifyDataSetChanged();
    }

    /**
     * Deletion is offered only while a network is available, because removal starts with a server
     * call. When offline, a toast is shown instead.
     */
    private void showDeleteCourseDialog(BookEntity book) {
        if (AppUtils.isNetworkAvailable(context)) {
            new AlertDialog.Builder(context)
                    .setTitle(appLevel.getLocalizedString(R.string.delete_course_label, "delete_course_label"))
                    .setMessage(appLevel.getLocalizedString(R.string.delete_course_alert, "delete_course_alert"))
                    .setCancelable(true)
                    .setNeutralButton(appLevel.getLocalizedString(us.zoom.core.R.string.ok, "ok"), (d, w) -> onDeleteConfirmed(book, d, w))
                    .setNegativeButton(appLevel.getLocalizedString(us.zoom.core.R.string.cancel, "cancel"), (d, w) -> dismissDeleteDialog(d, w))
                    .show();
        } else {
            Toast.makeText(context, appLevel.getLocalizedString(R.string.delete_course_network_alert, "delete_course_network_alert"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Changes only the first entity with a matching id, and an unknown id changes nothing. Callers
     * redraw the list themselves.
     */
    private void updateDownloadStatus(String bookId, String status) {
        for (int i = 0; i < books.size(); i++) {
            if (books.get(i).getBookId().equals(bookId)) {
                // Stored trimmed. bind and showOverflowMenu compare it case-insensitively.
                books.get(i).setDonloadStatus(status.trim());
                break;
            }
        }
    }

    private void openCourse(BookEntity book) {
        courseListener.onImportCourse(book);
    }

    /**
     * Tells the server this device no longer holds the course, then deletes the course's local
     * files. The result is the downloadedCourses JSON on success. It is "false" when the retry is
     * not 200 or the local delete fails. It is "" when the device is offline after a failed first
     * call, or when a 200 body lacks the array.
     */
    private void removeCourseFromDevice(final String bookId, final String type) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                String result = "";
                ApiResponse response = new ApiResponse("", AppUtils.DEFAULT_RESPONSE_CODE);
                Map<String, String> params = new HashMap<>();
                // The request carries this device's id and the user id from ApplicationLevel.
                params.put("deviceId", AppUtils.getDeviceId(context));
                params.put("studentUserId", appLevel.getUserId());
                try {
                    response = ApiClient.post("/offline/courses/" + bookId + "/remove", params);
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject jsonResponse = new JSONObject(response.getBody());
                        result = jsonResponse.getJSONArray("downloadedCourses").toString();
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    // Local files are deleted only after the server returned 200. A server failure
                    // leaves them in place.
                    boolean isDeletionSuccessful = deleteLocalChaptersFiles(bookId, type);
                    if (!isDeletionSuccessful) {
                        result = "false";
                    }
                } else {
                    // A single retry, made only when a network is reported; otherwise the result
                    // becomes "".
                    if (AppUtils.isNetworkAvailable(context)) {
                        // try again...
                        try {
                            response = ApiClient.post("/offline/courses/" + bookId + "/remove", params);
                        } catch (IllegalStateException ex) {
                            ex.printStackTrace();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        if (response.getStatusCode() == 200) {
                            try {
                                JSONObject jsonResponse = new JSONObject(response.getBody());
                                result = jsonResponse.getJSONArray("downloadedCourses").toString();
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                            boolean isDeletionSuccessful = deleteLocalChaptersFiles(bookId, type);
                            if (!isDeletionSuccessful) {
                                result = "false";
                            }
                        } else {
                            result = "false";
                        }
                    } else
                        result = "";
                }

                return result;
            }

            // For "sdcard" courses nothing is deleted and the result is true. Otherwise the result
            // is whatever deleteLocalCourseFiles returns.
            private boolean deleteLocalChaptersFiles(final String bookId, final String type) {
                boolean deletionOperationStatus = false;
                // delete local copy
                if (type.equalsIgnoreCase("sdcard")) {
                    deletionOperationStatus = true;
                } else {
                    deletionOperationStatus = deleteLocalCourseFiles(bookId, type);
                    if (deletionOperationStatus) deletionOperationStatus = true;
                    else deletionOperationStatus = false;
                }
                return deletionOperationStatus;
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // Both "false" and "" count as failure and leave the row and the stored lists
                // unchanged.
                if (response.equals("false") || response.length() <= 0) {
                    // error
                    Toast.makeText(context, appLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_LONG).show();
                } else {
                    // success
                    storage.removeDownloadedCourse(bookId);
                    // Replaces the whole stored downloaded-course list with the server's array
                    // instead of editing it.
                    storage.setDownloadedCourses(response);
                    markAsDownloaded(bookId);
                    Toast.makeText(context, appLevel.getLocalizedString(R.string.course_removed_from_device, "course_removed_from_device"), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Spinner style here, unlike the bar used for imports. The dialog was cleared by
                // the previous task, so it is rebuilt with this style.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(appLevel.getLocalizedString(R.string.removing_course_from_device, "removing_course_from_device"));
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        }.execute(null, null, null);

    }

    /**
     * Deletes root/userId/bookId under the stored chapters root. "sdcard" courses have no files
     * here and always report true. An empty root or a missing path gives false. True means the
     * path and everything under it was deleted.
     */
    private boolean deleteLocalCourseFiles(String bookId, String type) {
        boolean deletionOperationStatus = false;

        if (type.equalsIgnoreCase("sdcard")) {
            deletionOperationStatus = true;
        } else {
            final String CHAPTERS_ROOT_PATH = storage.getChaptersRootPath("");
            if (CHAPTERS_ROOT_PATH.length() > 0) {
                // Example: root "/files/ch", user "u1" and book "b7" give "/files/ch/u1/b7". The
                // user id is read from ApplicationLevel at call time.
                final String PATH = CHAPTERS_ROOT_PATH + "/" + ApplicationLevel.getInstance().getUserId() + "/" + bookId;
                File file = new File(PATH);
                if (file.exists()) {
                    deletionOperationStatus = deleteRecursively(file);
                } else {
                    deletionOperationStatus = false;
                }
            } else {
                deletionOperationStatus = false;
            }
        }
        return deletionOperationStatus;
    }

    /**
     * Depth first: children are deleted before their parent because a directory can only be
     * deleted when empty. listFiles gives null for a plain file, which ends the recursion. Only
     * the top-level delete result is returned. If a child fails to delete, the parent stays
     * non-empty and that final delete returns false.
     */
    private static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    /**
     * Non-cancelable, so the user must choose Import or Cancel.
     */
    public void showImportDialog(BookEntity book) {
        new AlertDialog.Builder(context)
                .setMessage(appLevel.getLocalizedString(R.string.import_sdcard_course_msg, "import_sdcard_course_msg"))
                .setCancelable(false)
                .setPositiveButton(appLevel.getLocalizedString(R.string.import_course, "import_course"), (d, w) -> onImportConfirmed(book, d, w))
                .setNegativeButton(appLevel.getLocalizedString(us.zoom.core.R.string.cancel, "cancel"), (d, w) -> dismissImportDialog(d, w))
                .show();
    }

    /**
     * True while this course's download count is below the configured limit, or when this device
     * already holds one of the counted downloads. Example: with a limit of 2 and a count of 1 it
     * returns true. With a count of 2 it returns true only if this device id is recorded for the
     * course.
     */
    public boolean canDownloadMore(final String bookId) {
        // Integer.parseInt throws NumberFormatException if the stored limit is empty or not a
        // whole number.
        final int CONFIGURED_CHAPTERS_DOWNLOADS_PER_COURSE = Integer.parseInt(storage.getString("downloadsPerCourse"));
        int downloadedCoursesCount = storage.getCourseDownloadCount(bookId);
        if (downloadedCoursesCount < CONFIGURED_CHAPTERS_DOWNLOADS_PER_COURSE) return true;
        boolean doesExists = storage.isCourseDownloadedOnDevice(bookId, AppUtils.getDeviceId(context));
        return doesExists;
    }

    /**
     * Splits the stored list on commas along with any surrounding whitespace, so "a, b ,c" yields
     * a, b and c. It then tests for an exact match.
     */
    public boolean isInConfiguredList(final String bookId) {
        final String BOOKS_CONFIGURED_FOR_CHAPTER_DOWNLOADS = storage.getChapterDownloadBooks();
        String delims = "\\s*,\\s*";
        String[] values = BOOKS_CONFIGURED_FOR_CHAPTER_DOWNLOADS.split(delims);
        List<String> list = Arrays.asList(values);
        return (list.contains(bookId)) ? true : false;
    }

    /**
     * Opens the first row with this id through the host. An unknown id does nothing.
     */
    public void openBookById(String bookId) {
        for (int i = 0; i < books.size(); i++) {
            if (books.get(i).bookId.equals(bookId)) {
                courseListener.onCourseSelected(books.get(i));
                break;
            }
        }
    }

    /**
     * Shows the row as downloading before the task starts, records the picked folder as an
     * "sdcard" source, then imports. The task later moves the row to "remove" or back to
     * "download".
     */
    public void startDownload(Uri mSourcePath, String bookId) {
        updateDownloadStatus(bookId, "downloading");
        notifyDataSetChanged();
        storage.saveDownloadSource(mSourcePath.toString(), "sdcard");
        importCourseFromSdcard(bookId, mSourcePath);
    }

    public void showActivationAlert() {
        new AlertDialog.Builder(context)
                .setMessage(appLevel.getLocalizedString(R.string.show_course_activation_alert_message, "show_course_activation_alert_message"))
                .setCancelable(false)
                .setPositiveButton(appLevel.getLocalizedString(us.zoom.core.R.string.ok, "ok"), (d, w) -> dismissActivationDialog(d, w))
                .show();
    }

    /**
     * The message is formatted with the configured per-course limit and the support address.
     */
    public void showNotDownloadableAlert() {
        AppUtils.showAlert(context,
                appLevel.getLocalizedString(R.string.download_error, "download_error"),
                appLevel.getLocalizedFormat(R.string.course_not_downloadable_alert, "course_not_downloadable_alert", storage.getString("downloadsPerCourse"), supportEmailBCC));
    }

    /**
     * Keeps the caller's list by reference and redraws every row.
     */
    public void updateBooks(ArrayList<BookEntity> newBooks) {
        books = newBooks;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (books != null) return books.size();
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when its row moves.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder is the only source of holders and always
        // builds a CourseViewHolder.
        CourseViewHolder courseViewHolder = (CourseViewHolder) holder;
        BookEntity book = books.get(position);
        courseViewHolder.bind(book, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_course_item_new, parent, false);
        return new CourseViewHolder(view);
    }

    /**
     * Holds one card's views. Listeners are reattached on every bind because holders are recycled
     * for other books.
     */
    private class CourseViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView titleText;
        TextView authorText;
        TextView validityText;
        TextView genericText;
        ImageView archiveIcon;
        private final AppCompatTextView paymentDurationText;
        private final AppCompatTextView payNowText;
        private final MaterialCardView installmentCard;
        private final LinearLayoutCompat membershipLayout;
        private final AppCompatTextView membershipText;
        ImageView validityIcon;
        LinearLayoutCompat validityContainer;
        private final Chip genericChip;

        private final LinearProgressIndicator progressBar;


        public CourseViewHolder(View itemView) {
            super(itemView);
            paymentDurationText = itemView.findViewById(R.id.txt_payment_duration);
            payNowText = itemView.findViewById(R.id.txt_pay_now);
            installmentCard = itemView.findViewById(R.id.card_installment_payment);
            titleText = itemView.findViewById(R.id.course_item_title);
            authorText = itemView.findViewById(R.id.course_item_author);
            validityText = itemView.findViewById(R.id.txt_validity);
            validityContainer = itemView.findViewById(R.id.validity_container);
            genericText = itemView.findViewById(R.id.txt_generic);
            archiveIcon = itemView.findViewById(R.id.archive_course_icon);
            validityIcon = itemView.findViewById(R.id.validity_icon);
            genericChip = itemView.findViewById(R.id.generic_chip);
            thumbnail = itemView.findViewById(R.id.course_item_thumbnail);

            progressBar = itemView.findViewById(R.id.course_progress_bar);
            membershipLayout = itemView.findViewById(R.id.membership_layout);
            membershipText = itemView.findViewById(R.id.tv_included_in_membership);
            // The membership label does not vary per book, so it is set once at creation.
            membershipText.setText(appLevel.getLocalizedString(R.string.included_in_membership, "included_in_membership"));

        }

        /**
         * Opens the payment screen for the course's installment plan, flagged as a part payment.
         */
        private void openInstallmentPayment(BookEntity book, View view) {
            Intent intent = AppUtils.getPaymentIntent(context);
            intent.putExtra("COURSE_WEB_URL", book.getWebUrlId());
            intent.putExtra("IS_ACTION_PART_PAYMENT", true);
            intent.putExtra("INSTALLMENT_PAYMENT_PLAN_ID", book.getInstalmentPlanId());
            context.startActivity(intent);
        }

        /**
         * Builds the same intent and extras as openInstallmentPayment. The due-soon banner uses
         * this one; the locked banner uses the other.
         */
        private void openPayment(BookEntity book, View view) {
            Intent intent = AppUtils.getPaymentIntent(context);
            intent.putExtra("COURSE_WEB_URL", book.getWebUrlId());
            intent.putExtra("IS_ACTION_PART_PAYMENT", true);
            intent.putExtra("INSTALLMENT_PAYMENT_PLAN_ID", book.getInstalmentPlanId());
            context.startActivity(intent);
        }

        private void onItemClick(BookEntity book, View view) {
            courseListener.onCourseSelected(book);
        }

        /**
         * Checks run in order: details and certificate first. In the unarchive view, every other
         * item unhides the course. Elsewhere, menu_remove_item archives and any other item, such
         * as menu_remove_course, opens the delete dialog. Returning false leaves the click
         * unconsumed.
         */
        private boolean onMenuItemSelected(BookEntity book, int position, MenuItem menuItem) {
            if (menuItem.getItemId() == R.id.view_details) {
                courseListener.onCourseSelected(book);
            } else if (menuItem.getItemId() == R.id.download_certificate) {
                courseListener.onDownloadCertificate(book.getBookId(), position);
            } else {
                if (unarchiveView) {
                    courseListener.onUnarchiveCourse(book.getBookId(), position);
                } else {
                    if (menuItem.getItemId() == R.id.menu_remove_item) {
                        courseListener.onArchiveCourse(book.getBookId(), position);
                    } else {
                        showDeleteCourseDialog(book);
                    }
                }
            }

            return false;
        }

        /**
         * position is the tag that bind set on the archive icon, so it reflects the row's position
         * at its last bind. The icon is disabled while the menu is built and enabled again after
         * show.
         */
        private void showOverflowMenu(BookEntity book, View view) {
            archiveIcon.setEnabled(false);
            int position = (int) view.getTag();
            PopupMenu popup = new PopupMenu(context, view);
            MenuInflater inflater = popup.getMenuInflater();
            // Archive view: archiving is hidden. Delete shows only for courses that are not
            // online-only and whose status is "remove".
            if (archiveView) {
                inflater.inflate(R.menu.overflow_menu_archive, popup.getMenu());
                popup.getMenu().findItem(R.id.view_details).setTitle(appLevel.getLocalizedString(R.string.view_details, "view_details"));
                popup.getMenu().findItem(R.id.download_certificate).setVisible(book.isCertificate());
                popup.getMenu().findItem(R.id.menu_remove_item).setVisible(false);
                popup.getMenu().findItem(R.id.menu_remove_course).setTitle(appLevel.getLocalizedString(R.string.delete_course_label, "delete_course_label"));
                popup.getMenu().findItem(R.id.download_certificate).setTitle(appLevel.getLocalizedString(R.string.download_certificate, "download_certificate"));
                if (AppUtils.isOnlineOnlyCourse(book.getCourseType()))
                    popup.getMenu().findItem(R.id.menu_remove_course).setVisible(false);
                else
                    popup.getMenu().findItem(R.id.menu_remove_course).setVisible(book.getDonloadStatus().equalsIgnoreCase("remove"));
            } else if (unarchiveView) {
                // Unarchive view: delete is always hidden. menu_remove_item is relabeled to
                // unhide, and onMenuItemSelected maps it to onUnarchiveCourse.
                inflater.inflate(R.menu.overflow_menu_unarchive, popup.getMenu());
                popup.getMenu().findItem(R.id.menu_remove_course).setVisible(false);
                popup.getMenu().findItem(R.id.view_details).setTitle(appLevel.getLocalizedString(R.string.view_details, "view_details"));
                popup.getMenu().findItem(R.id.menu_remove_item).setTitle(appLevel.getLocalizedString(R.string.unhide, "unhide"));
                popup.getMenu().findItem(R.id.download_certificate).setTitle(appLevel.getLocalizedString(R.string.download_certificate, "download_certificate"));
                popup.getMenu().findItem(R.id.download_certificate).setVisible(book.isCertificate());
            } else {
                // Main list: menu_remove_item becomes add-to-archive. Delete shows only for
                // courses on the device ("remove"), and when archiving is switched off the archive
                // entry is hidden beside it.
                inflater.inflate(R.menu.overflow_menu_archive, popup.getMenu());
                popup.getMenu().findItem(R.id.view_details).setTitle(appLevel.getLocalizedString(R.string.view_details, "view_details"));
                popup.getMenu().findItem(R.id.download_certificate).setVisible(book.isCertificate());
                popup.getMenu().findItem(R.id.menu_remove_item).setTitle(appLevel.getLocalizedString(R.string.add_to_archive, "add_to_archive"));
                popup.getMenu().findItem(R.id.menu_remove_course).setTitle(appLevel.getLocalizedString(R.string.delete_course_label, "delete_course_label"));
                popup.getMenu().findItem(R.id.download_certificate).setTitle(appLevel.getLocalizedString(R.string.download_certificate, "download_certificate"));

                if (AppUtils.isOnlineOnlyCourse(book.getCourseType())) {
                    popup.getMenu().findItem(R.id.menu_remove_course).setVisible(false);
                } else {
                    if (book.getDonloadStatus().equalsIgnoreCase("remove")) {
                        popup.getMenu().findItem(R.id.menu_remove_course).setVisible(true);
                        if (!archiveCourseSupported) {
                            popup.getMenu().findItem(R.id.menu_remove_item).setVisible(false);
                        }
                    } else {
                        popup.getMenu().findItem(R.id.menu_remove_course).setVisible(false);
                    }
                }
            }

            popup.show();
            archiveIcon.setEnabled(true);
            // The listener captures this bind's book and position.
            popup.setOnMenuItemClickListener(menuItem -> onMenuItemSelected(book, position, menuItem));
        }

        /**
         * Every view's text and visibility is set on each call, because the holder may have shown
         * a different book before.
         */
        public void bind(BookEntity book, final int position) {
            titleText.setText(book.getTitle());
            if (book.getPublisher().isEmpty()) {
                authorText.setVisibility(View.GONE);
            } else {
                authorText.setText(appLevel.getLocalizedFormat(R.string.instructor_label, "instructor_label", book.getPublisher()));
                authorText.setVisibility(View.VISIBLE);
            }


            validityText.setText(book.getSubject());

            // The validity row needs both a non-empty subject and the book's show-validity flag.
            if (!book.getSubject().isEmpty() && book.isShowValidity()) {
                validityContainer.setVisibility(View.VISIBLE);
                validityIcon.setImageResource(R.drawable.ic_clock_outline);
            } else {
                validityContainer.setVisibility(View.GONE);
            }

            // In the archive view, the overflow icon shows only for courses with a certificate.
            if (archiveView && !book.isCertificate()) {
                archiveIcon.setVisibility(View.INVISIBLE);
            } else {
                archiveIcon.setVisibility(View.VISIBLE);
            }

            // showOverflowMenu reads this back as the position it passes to the host.
            archiveIcon.setTag(position);
            // Installment banner, from the days between today and
            // getInstalmentValidTill(). At 0 or fewer days it shows a red locked card. From 1 to 5
            // days it shows a yellow due card, for example 3 gives "Payment due in 3 days" and 1
            // gives "1 day". Above 5 days it is hidden.
            if (book.getInstalmentValidTill() > 0) {
                // Cleared first so a recycled card never keeps a previous book's pay action. Each
                // visible branch below sets a new one.
                payNowText.setOnClickListener(null);
                long dayDifference = AppUtils.getDaysBetween(new java.util.Date(), book.getInstalmentValidTill());
                Log.d("MyCourseListAdapter", "bind installment pending days: " + dayDifference);
                if (dayDifference <= 0) {
                    installmentCard.setVisibility(View.VISIBLE);
                    installmentCard.setVisibility(View.VISIBLE);
                    installmentCard.setCardBackgroundColor(context.getColor(R.color.red));
                    paymentDurationText.setText(appLevel.getLocalizedString(R.string.locked_due_to_delayed_payment, "locked_due_to_delayed_payment"));
                    paymentDurationText.setTextColor(context.getColor(com.paytm.pgsdk.R.color.white));
                    AppUtils.setDrawableTint(paymentDurationText, com.paytm.pgsdk.R.color.white);
                    payNowText.setTextColor(context.getColor(com.paytm.pgsdk.R.color.white));
                    AppUtils.setDrawableTint(payNowText, com.paytm.pgsdk.R.color.white);
                    payNowText.setOnClickListener(v -> openInstallmentPayment(book, v));
                } else if (dayDifference > 5) {
                    installmentCard.setVisibility(View.GONE);
                } else {
                    installmentCard.setVisibility(View.VISIBLE);
                    installmentCard.setCardBackgroundColor(context.getColor(R.color.yellow_dark));
                    if (dayDifference == 1)
                        paymentDurationText.setText("Payment due in " + dayDifference + " day");
                    else
                        paymentDurationText.setText("Payment due in " + dayDifference + " days");
                    paymentDurationText.setTextColor(context.getColor(R.color.grey_dark));
                    AppUtils.setDrawableTint(paymentDurationText, R.color.grey_dark);
                    payNowText.setTextColor(context.getColor(R.color.grey_darker));
                    AppUtils.setDrawableTint(payNowText, R.color.grey_darker);
                    payNowText.setOnClickListener(v -> openPayment(book, v));

                }

            } else {
                installmentCard.setVisibility(View.GONE);
            }

            // Expired courses get the expired icon, which overrides the clock set earlier in bind,
            // and the live chip is hidden.
            if (book.isExpired()) {
                validityIcon.setImageResource(R.drawable.ic_expired);
                genericChip.setVisibility(View.GONE);
            } else {
                // Any live test or live class shows the chip, using the label chosen by the
                // constructor.
                if (book.getLiveTestCount() > 0 || book.getLiveClassCount() > 0) {
                    genericChip.setText(liveText);
                    genericChip.setVisibility(View.VISIBLE);
                } else {
                    genericChip.setVisibility(View.GONE);
                }
                validityIcon.setImageResource(R.drawable.ic_clock_outline);
            }

            // Shown when the course is available in membership and either membership is enabled or
            // the user holds an active one.
            if ((book.isAvailableForMembership() && storage.isMembershipEnabled()) || (book.isAvailableForMembership() && storage.hasActiveMembership())) {
                membershipLayout.setVisibility(View.VISIBLE);
            } else {
                membershipLayout.setVisibility(View.GONE);
            }


            AppUtils.loadImage(thumbnail, book.getThumbnailUrl());

            // package
            if (book.getCourseType().equalsIgnoreCase("package")) {
                if (book.getCoursesCountPackage() > 0) {
                    genericText.setText(String.valueOf(book.getCoursesCountPackage()));
                } else {
                    genericText.setText("");
                }
                genericText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_package_item, 0, 0, 0);
                genericText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setProgress(book.getCourseProgress());
                progressBar.setVisibility(View.VISIBLE);
                genericText.setVisibility(View.GONE);
            }

            // show downloading or remove icon
            if (!unarchiveView && !AppUtils.isOnlineOnlyCourse(book.getCourseType())) {
                // For courses that are not online-only, outside the unarchive view, the status
                // icon replaces whatever genericText was given above, including a package count.
                // "download" and "downloading" share one drawable id and "remove" uses another.
                // Any other status leaves genericText as set above.
                if (book.getDonloadStatus().equalsIgnoreCase("download") || book.getDonloadStatus().equalsIgnoreCase("downloading")) {
                    genericText.setText("");
                    genericText.setCompoundDrawablesWithIntrinsicBounds(2131231977, 0, 0, 0);
                    genericText.setVisibility(View.VISIBLE);
                    // With archiving off, the overflow icon is hidden for courses that are not on
                    // the device.
                    if (!archiveCourseSupported) archiveIcon.setVisibility(View.INVISIBLE);
                } else if (book.getDonloadStatus().equalsIgnoreCase("remove")) {
                    genericText.setText("");
                    genericText.setCompoundDrawablesWithIntrinsicBounds(2131232245, 0, 0, 0);
                    genericText.setVisibility(View.VISIBLE);
                    // A course on the device always keeps its overflow icon, and its menu then
                    // offers delete.
                    archiveIcon.setVisibility(View.VISIBLE);
                }
            } else {
                // Online-only courses and the unarchive view get no status icon. Archiving off
                // still hides the overflow icon here.
                if (!archiveCourseSupported) archiveIcon.setVisibility(View.INVISIBLE);
            }
            // Tapping the card opens the course, and tapping the icon opens the overflow menu.
            // Both listeners capture this bind's book.
            itemView.setOnClickListener(v -> onItemClick(book, v));
            archiveIcon.setOnClickListener(v -> showOverflowMenu(book, v));

        }


    }

}
