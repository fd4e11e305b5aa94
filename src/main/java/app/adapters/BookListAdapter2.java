/*
 * Shows a list of books in a RecyclerView and handles each book's read, download and remove
 * actions. Downloads go through the system DownloadManager. The enqueued id and the book json are
 * saved to preferences, so refreshList, a notification click or the completion broadcast can pick
 * the download up again and finish it. On success the package is unzipped unless it is a pdf, the
 * server is told by a POST, the book json is appended to a per-user file, and the row switches to
 * "Remove"; removal runs these steps in reverse. Row state lives in each BookEntity's download
 * status string, which bind reads to label the button, while shared DownloadState flags record
 * whether a download is running or a refresh is needed. registerReceivers must be called before
 * completion broadcasts reach the adapter, and unregisterReceivers undoes it.
 */
package app.adapters;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.entities.BookEntity;
import com.spbmacademy.courses.R;

import app.common.AnalyticsLogger;
import app.common.AppUtils;
import app.common.DownloadUtils;
import app.common.SessionUtility;
import app.common.SupportConstants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.dialogs.DownloadState;
import app.fragments.LibraryFragment;

import app.storage.StorageHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.client.ApiClient;
import api.client.ApiResponse;

/**
 * Only one download is tracked at a time: activeDownloadId and currentBookId cover a download
 * started by this instance, and the pending fields hold the record restored from preferences.
 */
public class BookListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list, kept by reference from the caller. On the "All eBooks" tab new pages are
     * appended to it; on other tabs it is replaced.
     */
    private ArrayList<BookEntity> books;
    private Context context;
    private SessionUtility prefs;
    /**
     * Called with the row's book when the row itself, not one of its buttons, is tapped.
     */
    private final OnBookClickListener clickListener;
    /**
     * The fragment's currentTab string selects behaviour in several methods. The fragment also
     * supplies the page threshold and the open-book actions.
     */
    private LibraryFragment host;
    private RequestManager imageLoader;
    private ApplicationLevel appLevel;
    private BroadcastReceiver downloadCompleteReceiver;
    private BroadcastReceiver notificationClickReceiver;
    private DownloadManager downloadManager;
    /**
     * Shared by the removal and post-download tasks. Each task creates it only when it is null and
     * sets it back to null after dismissing, so one dialog serves whichever task is running.
     */
    ProgressDialog progressDialog;
    /**
     * Read once in the constructor. It lets fixed-layout books open online even when the device
     * limit has been reached.
     */
    private boolean readOnlineEnabled = true;
    /**
     * Appended to the device-limit messages. It falls back to a constant when the stored value is
     * empty.
     */
    private String supportEmail="";
    /**
     * Book of the download started in this instance. The completion receiver reports success or
     * failure against this id.
     */
    private String currentBookId;

    /**
     * Filled by loadPendingDownload from the persisted record. An empty string and -1 mean nothing
     * is loaded, and clearPendingState resets both to these values.
     */
    String pendingBookIdExist = "";
    long pendingDownloadId = -1;

    /**
     * Id returned by enqueue in this instance. The value -1 means nothing was started here, so the
     * receivers fall back to the persisted record.
     */
    private long activeDownloadId = -1;
    /**
     * Static, so it outlives any one adapter. Once set, bind stops calling checkAutoLoad and
     * updateBookList stops calling refreshList.
     */
    public static boolean autoLoadDone = false;
    /**
     * Set when a download starts and persisted with the pending record. It is cleared after a
     * successful write to the offline file, so the next download does not reuse it.
     */
    private String pendingBookJson = "";
    /**
     * Guard used by onDownloadSuccess. It holds the book being processed and is cleared when the
     * post-download task ends.
     */
    private String downloadingBookId = "";
    private String downloadUrl = "";

    public BookListAdapter2(Context context, ArrayList<BookEntity> books,LibraryFragment host,OnBookClickListener clickListener) {
        this.books = books;
        this.context = context;
        this.host = host;
        this.clickListener = clickListener;
        this.prefs = SessionUtility.getInstance(context);
        // Both values are read once here, so a later preference change only takes effect in a new
        // adapter.
        this.readOnlineEnabled=prefs.getBoolean("readOnlineOnApp");
        this.supportEmail=prefs.getString("supportEmailBCC");
        if(supportEmail.length()==0){
            supportEmail= SupportConstants.DEFAULT_SUPPORT_EMAIL;
        }

        imageLoader = Glide.with(context);
        appLevel = ApplicationLevel.getInstance();
        // Used to enqueue, query and remove downloads. The download and its status are tracked by
        // the id enqueue returns.
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Allows the download while this book's count is below the "downloadsPerBook" limit, or when
     * this device is already registered for the book. Example: with a limit of 2 and a count of 2,
     * a new device gets false and a registered device gets true. parseInt throws when the stored
     * limit is empty or not numeric.
     */
    private boolean canDownloadMore(String bookId) {

            int userDownloadLimit=Integer.parseInt(prefs.getString("downloadsPerBook"));
            int currentDownloadCount = prefs.getBookDownloadCount(bookId);


        if(currentDownloadCount<userDownloadLimit)
            return true;
        else if(this.prefs.hasDeviceForBook(bookId,AppUtils.getDeviceId(this.context)))
            return true;
        else
            return false;
    }

    /**
     * Turns on the host's auto-loading only when the list holds at least the page threshold plus
     * 12 books; a threshold of 20 needs 32. Below that it returns without setting the flag, so the
     * next bind of the last row checks again.
     */
    private void checkAutoLoad()
    {
        if(books.size()<(host.getPageThreshold()+12))
            return;

        autoLoadDone=true;

        host.setAutoLoad(true);

    }
    /**
     * Receives the book behind a tapped row.
     */
    public interface OnBookClickListener {
        void onBookClick(BookEntity book);
    }

    /**
     * The downloadStarted flag is raised before the network check, so it is set even when no
     * download starts. The json captured here is stored with the download id by
     * savePendingDownload.
     */
    public void downloadBook(BookEntity book){

        DownloadState.downloadStarted=true;

        if(AppUtils.isNetworkAvailable(this.context)) {

            pendingBookJson = book.getBookJsonObject();

            AnalyticsLogger.logError("MyBookListAdapter","onDownLoadStart");
            startDownload(book);
        } else {
            Toast.makeText(this.context,"No Internet Connection", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Looks the id up in the current list only. A book missing from the list counts as non-pdf, so
     * its package goes to unzipBook.
     */
    private boolean isPdfBook(String bookIdExist) {
        for(BookEntity i:books)
        {
            if(i.getBookIdExist().equals(bookIdExist) && i.getBookType().equalsIgnoreCase("pdf")){
                return true;
            }

        }
        return false;
    }

    /**
     * Appends the book's json to the per-user offline file once. When pendingBookJson is empty,
     * for example after a restart, the json is taken from the list entry with the same id. This
     * runs from a background task.
     */
    private void addBookToOfflineList(String bookId){
        AnalyticsLogger.logError("MyBookListAdapter","Within addBookJsonToOfflineBookList ");
        //if book is already in database fetchfrom database and return from here
        if (isBookStored(bookId))
            return;

        //if in list item book json may be null or empty getBookJson object from book entity and store globally
        if(pendingBookJson.equals("")){
            for(BookEntity be:books){
                if(be.getBookIdExist().equals(bookId))
                {
                    pendingBookJson = be.getBookJsonObject();
                    break;
                }
            }
        }
        // A first failed write is followed by one more attempt, and only when both return negative
        // is the book removed. That step is posted to the main looper because it shows a toast and
        // starts an AsyncTask.
        if(pendingBookJson.length() >0 ){
            // addBookJsonToDb return flag > 0 , then success else failure
            if(addBookJsonToDb(pendingBookJson)<0 && addBookJsonToDb(pendingBookJson)<0){
                //remove downlaoded book on filesystem;
                new Handler(Looper.getMainLooper()).post(() -> {
                    Toast.makeText(this.context,this.context.getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_LONG).show();

                    removeBook(bookId);
                });
            }else{
                pendingBookJson="";
            }

        }

    }


    /**
     * Reads the per-user file, parses its "data" array, appends the new object and writes the
     * whole object back. It returns the writer's result, or -1 when either json fails to parse. An
     * empty file starts a fresh array. Duplicates are not filtered here; addBookToOfflineList
     * checks isBookStored first.
     */
    public long addBookJsonToDb(String bookJson){
        AnalyticsLogger.logError("MyBookListAdapter","Within addBookJsonToDb ");
        long flag =-1;

        JSONObject offlineBookJsonObject = new JSONObject();
        JSONArray offlineBooksArray = new JSONArray();
        //Read from file system
        String readData = StorageHelper.readData(appLevel.getUserId(),this.context).trim();

        try {
            if(readData!=null && readData.length()>0) {
                JSONObject tempObject = new JSONObject(readData);
                offlineBooksArray = tempObject.getJSONArray("data");
            }
            // Parsed before anything is written, so malformed book json leaves the file unchanged.
            JSONObject newBook = new JSONObject(bookJson);


            offlineBooksArray.put(newBook);

            offlineBookJsonObject.put("data",offlineBooksArray);

            //Write to file system
            flag = StorageHelper.writeData(appLevel.getUserId(),this.context,offlineBookJsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
            flag=-1;
        }
        return flag;
    }

    /**
     * Matches by substring rather than by parsing. Any stored text containing bookId counts, so id
     * "12" is found in a file that holds "123".
     */
    private boolean isBookStored(String bookId){
        String readData = StorageHelper.readData(appLevel.getUserId(),this.context).trim();
        boolean flag =false;
        if(readData.length()>0){
            if(readData.contains(bookId)){
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Rewrites the per-user file without the entries whose "galridex:resource" id equals bookId.
     * Every entry must hold that object. A JSONException aborts the method before the write,
     * leaving the file unchanged. Nothing is written when the file is empty.
     */
    public void removeBookJsonFromDb(String bookId){
        JSONObject offlineBookJsonObject = new JSONObject();
        JSONArray offlineBooksArray = new JSONArray();
        JSONArray newOfflineBooksArray = new JSONArray();
        try {

            String readData = StorageHelper.readData(appLevel.getUserId(),context).trim();
            if(readData!=null && readData.length()>0) {
                JSONObject tempObject = new JSONObject(readData);
                offlineBooksArray = tempObject.getJSONArray("data");

                // Entries keep their original order. Every matching entry is dropped, so
                // duplicates go as well.
                for (int i = 0; i < offlineBooksArray.length(); i++) {
                    JSONObject temp = offlineBooksArray.getJSONObject(i);
                    JSONObject temp2 = temp.getJSONObject("galridex:resource");
                    if (!temp2.getString("id").equals(bookId))
                        newOfflineBooksArray.put(temp);
                }
                offlineBookJsonObject.put("data", newOfflineBooksArray);
                //Write to file system
                StorageHelper.writeData(appLevel.getUserId(), this.context, offlineBookJsonObject.toString());

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * When the shared flag is set, that flag decides. Otherwise the method loads the persisted
     * record if needed. If that download failed, or is running or pending while
     * getDownloadErrorReason reports "error", it deletes the partial files and clears the record.
     * It returns the shared flag; a healthy running download found here does not set it to true.
     */
    private boolean isDownloadInProgress(){
        if(DownloadState.downloading)
            return DownloadState.downloading;


        if(pendingDownloadId == -1 || pendingBookIdExist.equals(""))
            loadPendingDownload();
        if(pendingDownloadId>0 && pendingBookIdExist.length()>0) {
            int status = getDownloadStatus(pendingDownloadId);
            if ( status == DownloadManager.STATUS_FAILED
                   || ( ( status == DownloadManager.STATUS_RUNNING ||
                        status == DownloadManager.STATUS_PENDING)
                        && getDownloadErrorReason(pendingDownloadId).equals("error") ) ){

                DownloadState.downloading=false;
                deleteBookFiles(pendingBookIdExist);
                prefs.setPendingDownload("");
                pendingDownloadId=-1;
                pendingBookIdExist="";
            }
        }
        return DownloadState.downloading;
    }

    /**
     * Builds the download URL with the device, organisation, user and session as query parameters,
     * then enqueues it with DownloadManager.
     */
    private void startDownload(BookEntity book) {

        currentBookId = book.getBookIdExist();

        downloadUrl = ApiClient.BASE_URL + "v3/offline/book/" + currentBookId + "/download"
                + "?deviceId=" + AppUtils.getDeviceId(this.context)
                + "&orgId=" + appLevel.getOrganisationId()
                + "&userId=" + appLevel.getUserId()
                + "&authToken=" + appLevel.getSessionId();
        Uri downloadUri = Uri.parse(downloadUrl);
        DownloadManager.Request req = new DownloadManager.Request(downloadUri);
        req.setDescription("").setTitle(book.getTitle());
        req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                | DownloadManager.Request.NETWORK_WIFI);
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        req.setVisibleInDownloadsUi(false);
        String path = Environment.DIRECTORY_DOWNLOADS+"/"+ appLevel.getUserId().trim() +"/"+currentBookId+".spk";
        File delfile = new File(path);
        if (delfile.exists()) {
            delfile.delete();
        }
        // The destination is app-specific external storage: Downloads/<userId>/<bookId>.spk. On
        // success, onDownloadSuccess works out the download root from this path.
        req.setDestinationInExternalFilesDir(this.context, Environment.DIRECTORY_DOWNLOADS+"/"+ appLevel.getUserId().trim() , currentBookId +".spk");


        // The id is kept in memory for the completion receiver and persisted with the book json,
        // so the download can be recovered after the adapter is recreated.
        activeDownloadId = downloadManager.enqueue(req);
        // While this flag is set, isDownloadInProgress blocks every other download or remove
        // click.
        DownloadState.downloading = true;
        AnalyticsLogger.logError("MyBookListAdapter","mDownloadManager Starting download Id>>"+activeDownloadId);
        Toast.makeText(context, "Starting download...", Toast.LENGTH_SHORT).show();

        //save book & pending download id
        AnalyticsLogger.logError("MyBookListAdapter","savePendingDownloadId>>");
        savePendingDownload(currentBookId,activeDownloadId);

    }



    @Override
    public int getItemCount() {
        return books.size();
    }

    /**
     * Ids are positions, so they change whenever items shift.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Every item uses the same row layout and holder type.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View row = inflater.inflate(R.layout.library_book_list_row_view, parent, false);
        return new BookViewHolder(row);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BookEntity book = books.get(position);
        BookViewHolder vh = (BookViewHolder) holder;
        vh.bind(book, position, clickListener);
    }

    /**
     * Rows are recycled, so bind resets every view and replaces every listener each time.
     */
    private class BookViewHolder extends RecyclerView.ViewHolder {
        TextView library_book_title;
        ImageView library_book_thumbnail;
        TextView library_book_author;
        Button library_button_read;
        Button library_button_download;

        BookViewHolder(View view) {
            super(view);

            library_book_title = (TextView) view.findViewById(R.id.library_book_title);
            library_book_thumbnail = (ImageView) view.findViewById(R.id.library_book_thumbnail);
            library_book_author = (TextView) view.findViewById(R.id.library_book_author);

            library_button_read = (Button) view.findViewById(R.id.library_button_read);
            library_button_download = (Button) view.findViewById(R.id.library_button_download);

        }

        public void bind(final BookEntity book, final int position, final OnBookClickListener listener) {


            // Auto-loading is checked only on the "All eBooks" tab, at the last row, until the
            // static flag is set.
            if (host.currentTab.equalsIgnoreCase("All eBooks")
                    && isLastItem(position)
                    && !autoLoadDone) {
                checkAutoLoad();
            }

            library_book_title.setText(book.getTitle());
            // Reset first because a recycled row may still show the previous book's image until
            // Glide delivers the new one.
            library_book_thumbnail.setImageResource(R.drawable.book_background);

            // The author is set only when it is non-empty and not "{}"; otherwise the TextView is
            // left untouched.
            if (book.getAuthor() != null && !"{}".equals(book.getAuthor()) && book.getAuthor().length() > 0)
                library_book_author.setText(book.getAuthor());

            // Click handlers read the position from these tags rather than capturing it.
            library_button_read.setTag(position);
            library_button_download.setTag(position);

            // The status string serves as both the button label and the state: "Download",
            // "Downloading" or "Remove". The download handler branches on the label text.
            library_button_download.setText(book.getDonloadStatus());

            if (book.getDonloadStatus().equals("Remove")) {
                library_button_download.setAlpha(.75f);
            } else {
                library_button_download.setAlpha(.99f);
            }
            // Fixed-layout and pdf books show Read only once downloaded, that is with status
            // "Remove". Every other type always shows it.
            if (book.getBookType().equalsIgnoreCase("fixed") || book.getBookType().equalsIgnoreCase("pdf")) {
                if (!book.getDonloadStatus().equals("Remove")) {
                    library_button_read.setVisibility(View.GONE);
                } else {
                    library_button_read.setVisibility(View.VISIBLE);
                }
            } else {
                library_button_read.setVisibility(View.VISIBLE);
            }

            // Glide shows the placeholder until the thumbnail loads, then cross-fades.
            imageLoader
                    .load(book.getThumbnailUrl())
                    .placeholder(R.drawable.book_background)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(library_book_thumbnail);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onBookClick(book);
                }
            });


            library_button_read.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The bounds check guards against a tag left from a longer list after the list
                    // shrank.
                    Integer position = (Integer) view.getTag();

                    if (position >= 0 && position < books.size()) {
                        // A downloaded fixed-layout book opens offline. Otherwise it opens online
                        // when the device limit or readOnlineEnabled allows and a network is up.
                        if (books.get(position).getBookType().equalsIgnoreCase("fixed")) {

                            if (isBookDownloaded(books.get(position).getBookIdExist())) {
                                host.openOfflineBook(books.get(position), true);
                            } else {
                                if (canDownloadMore(books.get(position).getBookIdExist()) || readOnlineEnabled) {
                                    if (AppUtils.isNetworkAvailable(context)) {
                                        host.openOfflineBook(books.get(position), false);
                                    } else {
                                        String message = "No internet connection.This book is not yet downloaded. Please connect to internet to read the book.";
                                        AppUtils.showAlert(context, "Error", message);
                                    }
                                } else {
                                    AppUtils.showAlert(context, "", "You can read the book on one device. Please remove the book from another device to read here. If you have any doubt, write to us on: " + supportEmail);
                                }
                            }

                        } else if (books.get(position).getBookType().equalsIgnoreCase("pdf")) {

                            // A pdf opens only when downloaded. When it is not downloaded and the
                            // limit is reached, the limit message shows; under the limit nothing
                            // happens.
                            if (isBookDownloaded(books.get(position).getBookIdExist())) {
                                host.openPdfBook(books.get(position));
                            } else {
                                if (!canDownloadMore(books.get(position).getBookIdExist())) {
                                    AppUtils.showAlert(context, "", "You can read the book on one device. Please remove the book from another device to read here. If you have any doubt, write to us on: " + supportEmail);
                                }

                            }


                        } else {
                            // Other book types can be read online whenever a network is up, with
                            // no device-limit check.
                            if (isBookDownloaded(books.get(position).getBookIdExist())) {
                                AnalyticsLogger.logError("Reflowreader", "Read Reflow book offline");
                                host.openReflowBook(books.get(position), true);
                            } else if (AppUtils.isNetworkAvailable(context)) {
                                AnalyticsLogger.logError("Reflowreader", "Read Reflow book onLine");
                                host.openReflowBook(books.get(position), false);
                            } else {
                                String message = "No internet connection.This book is not yet downloaded. Please connect to internet to read the book.";
                                AppUtils.showAlert(context, "Error", message);
                            }

                        }

                    }


                }
            });


            library_button_download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String message = "";
                    //check download/remove tag & perform action
                    int pos = (Integer) library_button_download.getTag();
                    // Checked first, so neither a download nor a removal starts while another
                    // download is tracked. A "Downloading" label matches neither branch below, so
                    // that click does nothing.
                    if (isDownloadInProgress()) {
                        Toast.makeText(context, context.getString(R.string.download_in_progress_alert), Toast.LENGTH_SHORT)
                                .show();
                    } else if (library_button_download.getText().equals("Download")) {
                        if (!canDownloadMore(books.get(pos).getBookIdExist())) {
                            // The limit is parsed again here only to put it in the message.
                            message = " You have exceeded device limit for this book. You can download this book on " + Integer.parseInt(prefs.getString("downloadsPerBook")) + " device only. If you have any doubt, write to us on: "+
                                    supportEmail;
                            AppUtils.showAlert(context, "Download failed", message);

                        } else {
                            if (AppUtils.isNetworkAvailable(context)) {
                                // The entity's status is changed as well as the label, so a rebind
                                // of a recycled row keeps "Downloading".
                                library_button_download.setPressed(true);
                                library_button_download.setText("Downloading");
                                books.get(pos).setDonloadStatus("Downloading");

                                AnalyticsLogger.logError("MyBookListAdapter","onDownLoadButtonclicked");
                                downloadBook(books.get(pos));


                            } else {
                                message = "No internet connection.";
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            }

                        }

                    } else if (library_button_download.getText().equals("Remove")) {
                        // Removal needs a network because the server is told before any local data
                        // is deleted.
                        if (AppUtils.isNetworkAvailable(context)) {
                            new AlertDialog.Builder(context).setTitle("Delete Book").setMessage("Do you really want to remove this eBook from this device ?").setCancelable(true)
                                    .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            if (books != null && books.size() > 0) {
                                                removeBook(books.get(pos).getBookIdExist());
                                            }
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        } else {
                            message = "No internet connection. You need internet connection to remove book from the device.";
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }

    }

    /**
     * On the "All eBooks" tab each page is added to the existing list, which is created if null.
     * Other tabs replace the list with the caller's. Before auto-load is done on that tab,
     * refreshList also reconciles the pending download and then notifies.
     */
    public void updateBookList(ArrayList<BookEntity> books)
    {
        if(host.currentTab.equalsIgnoreCase("All eBooks")) {
            if (this.books==null)
                this.books=new ArrayList<>();
            this.books.addAll(books);
        }
        else {
            this.books = books;
        }

        if(host.currentTab.equalsIgnoreCase("All eBooks") && !autoLoadDone)
            refreshList();
        else
            notifyDataSetChanged();

    }

    /**
     * Does nothing on tabs other than "All eBooks".
     */
    public void appendBooks(ArrayList<BookEntity> newBooks) {
        if (host.currentTab.equalsIgnoreCase("All eBooks")) {
            books.addAll(newBooks);
            notifyDataSetChanged();
        }
    }


    /**
     * True only for size minus one: with 10 books, only position 9.
     */
    private boolean isLastItem(int pos){

        if(books.size()-1 == pos)
            return true;

        return false;
    }



    /**
     * Sets each book to "Remove" when its id is in the list and to "Download" otherwise, which
     * also clears a "Downloading" label. No notify call is made here.
     */
    public void updateDownloadStatuses(List<String> downloaded)
    {
        for(BookEntity be:books)
        {
            if(downloaded.contains(be.getBookIdExist()))
                be.setDonloadStatus("Remove");
            else
                be.setDonloadStatus("Download");
        }

    }
    /**
     * Runs as an AsyncTask: tell the server, delete the local json and files, then update
     * preferences and the list on the main thread. doInBackground returns the server's
     * downloadedBooks array as text on success. It returns "false" when local removal or the retry
     * fails, and an empty string when the first call fails with no network.
     */
    private void removeBook(String bookId){

        new AsyncTask<Void, Void, String>() {

            protected void onPreExecute() {
                super.onPreExecute();
                AnalyticsLogger.logError("delete book Task","Task onPreExecute ");
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage("Removing book from device... ");
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }

            }
            @Override
            protected String doInBackground(Void... params) {
                int status  = 0;
                String bookData="";
                // The default response means a thrown exception leaves a non-200 status rather
                // than a null response.
                ApiResponse apiResponse = new ApiResponse(bookData,AppUtils.DEFAULT_STATUS);
                Map<String,String> queryParam = new HashMap<>();
                queryParam.put("deviceId",AppUtils.getDeviceId(context) );


                try {
                    AnalyticsLogger.logError("REMOVE_BOOK_CALL","doInBackground remove call 1");
                    apiResponse = ApiClient.post("/offline/bookId/" +bookId+ "/remove",queryParam);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                status = apiResponse.getStatusCode();

                // The first call returned non-200. One retry is made, but only when a network is
                // available.
                if (status == 200) {
                    AnalyticsLogger.logError("REMOVE_BOOK_CALL","doInBackground status 200 ");

                    try {
                        JSONObject temp = new JSONObject(apiResponse.getBody());
                        // If this parse fails, bookData stays empty and onPostExecute reports
                        // failure, even though the local removal below still runs.
                        bookData = temp.getJSONArray("downloadedBooks").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //remove book from database & file system
                    if(removeBookData(bookId)) {
                        AnalyticsLogger.logError("REMOVE_BOOK_CALL","doInBackground status 200 removeBookData(bookId) returned true");
                    }
                    else {
                        AnalyticsLogger.logError("REMOVE_BOOK_CALL","doInBackground status 200 removeBookData(bookId) returned false ");
                        bookData = "false";
                    }


                } else if (AppUtils.isNetworkAvailable(context)) {

                    try {
                        apiResponse = ApiClient.post("/offline/bookId/" +bookId+ "/remove",queryParam);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    status = apiResponse.getStatusCode();

                    if (status == 200) {
                        try {
                            JSONObject temp = new JSONObject(apiResponse.getBody());
                            bookData = temp.getJSONArray("downloadedBooks").toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        //remove book from database & file system
                        if(!removeBookData(bookId)) {
                            bookData = "false";
                        }
                    } else {
                        bookData = "false";
                    }

                }

                return bookData;
            }



            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);

                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }


                // Success needs a non-empty response that is not "false". The stored downloaded
                // list is then replaced with the server's array.
                if(!response.equals("false") && response.length()>0) {
                    prefs.removeFromDownloadedList(bookId);
                    prefs.setDownloadedBookList(response);
                    onBookRemoved(bookId);

                    Toast.makeText(context, "Book removed from the device.", Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(context, context.getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_LONG).show();
                }
            }
        }.execute(null, null, null);

    }

    /**
     * Deletes the stored json, then the files. It returns true when current-format files existed.
     * Otherwise it falls back to a legacy per-book record listing chapter ids and deletes its toc,
     * css and chapter entries. Example: chapterIds [a, b] deletes bookId_toc, bookId_css, a and b.
     * It returns false when neither form exists.
     */
    private boolean removeBookData(String bookId) {
        //remove book from database
        removeBookJsonFromDb(bookId);

        //remove book from file system
        if(deleteBookFiles(bookId)){
            AnalyticsLogger.logError("REMOVE_BOOK_CALL","doInBackground status 200 within removeBookData(bookId) book found and deleted on file system");
            return true;
        }else{

            // get the file if exist from old code
            String readData = StorageHelper.readLegacyData(bookId, this.context);
            if(readData.length()>0){
                //old code is used here
                JSONArray chapterIds = new JSONArray();
                String sepFile ="";
                AnalyticsLogger.logError("REMOVE_BOOK_CALL","doInBackground status 200 within removeBookData(bookId) old download code deleting file from database");
                try {
                    JSONObject tempObject = new JSONObject(readData);
                    chapterIds = tempObject.getJSONArray("chapterIds");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A record without chapterIds returns before the toc or css entries are
                    // deleted.
                    return false;
                }
                //delete toc file
                sepFile = bookId+"_toc";
                StorageHelper.deleteData(sepFile,this.context);
                //delete css file
                sepFile = bookId+"_css";
                StorageHelper.deleteData(sepFile,context);

                //delte each chapter file
                for(int i = 0; i<chapterIds.length(); i++){
                    String chapterFile ="";
                    try {
                        chapterFile = chapterIds.getString(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    }
                    StorageHelper.deleteData(chapterFile,context);
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Uses the download root saved by onDownloadSuccess; with no root saved, nothing is deleted.
     * It tries the packed bookId.spk first, then the unpacked bookId folder. It returns true when
     * either one existed, whatever the result of the delete.
     */
    private boolean deleteBookFiles(String bookId) {
        //remove book from file system
        String downloadDirectory = prefs.downloadPath("");
        if(downloadDirectory.length() > 0){
            String path = downloadDirectory+"/"+ ApplicationLevel.getInstance().getUserId()+"/"+bookId+".spk";
            File delfile = new File(path);
            if (delfile.exists()) {
                delfile.delete();
                return true;
            }
            else{
                path = downloadDirectory+"/"+ ApplicationLevel.getInstance().getUserId()+"/"+bookId;
                delfile = new File(path);
                if (delfile.exists()) {
                    org.apache.commons.io.FileUtils.deleteQuietly(delfile);
                    return true;
                }else{
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * On the Downloaded tab the row is dropped. On Recent and All eBooks the row goes back to
     * "Download", and shared flags tell other screens to refresh. The empty view shows when the
     * Downloaded tab ends up empty.
     */
    private void onBookRemoved(String bookId) {
        AnalyticsLogger.logError("MyBookListAdapter", "Within onCheckIncompleted " + host.currentTab);
        if (host.currentTab.equals("Downloaded")) {
            DownloadState.downloadStarted = true;
            removeBookFromList(bookId);
        } else if (host.currentTab.equals("Recent")) {
            DownloadState.refreshNeeded = true;
            DownloadState.downloadStarted = true;
            updateListItemStatus(bookId, "Download");
        } else if (host.currentTab.equals("All eBooks")) {
            DownloadState.refreshNeeded = true;
            updateListItemStatus(bookId, "Download");
        }
        clearPendingState();
        notifyDataSetChanged();
        if (host.currentTab.equals("Downloaded") && books.size() == 0) {
            host.showNoBooksView();
        }
    }

    /**
     * Removes only the first match. The break also stops the loop before indexes shift.
     */
    private void removeBookFromList(String bookId)
    {
        for(int ix=0;ix<books.size();ix++)
        {

            if(books.get(ix).getBookIdExist().equals(bookId)){

                books.remove(ix);
                break;
            }
        }

    }

    /**
     * Returns the DownloadManager status column. It returns -1 for the -1 id, and 0 when
     * DownloadManager has no row for the id; neither value matches any status constant callers
     * compare against.
     */
    public int getDownloadStatus(long downloadId) {
        if (downloadId == -1) return -1;
        DownloadManager.Query query = new DownloadManager.Query()
                .setFilterById(downloadId);

        Cursor cursor = null;
        int status = 0;

        try {
            cursor = downloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return status;

    }
    /**
     * Returns the path part of the local URI. It returns an empty string for the -1 id or when
     * DownloadManager has no row for the id.
     */
    public String getDownloadedFilePath(long downloadId) {
        if (downloadId == -1) return "";
        DownloadManager.Query query = new DownloadManager.Query()
                .setFilterById(downloadId);

        Cursor cursor = null;
        String status = "";

        try {
            cursor = downloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {

                String uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                Uri fileUri = Uri.parse(uriString);
                status = fileUri.getPath();

            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return status;
    }

    /**
     * Marks the row "Remove", flags a refresh and clears the in-memory pending fields. The
     * persisted record is cleared by the callers that need it.
     */
    public void onDownloadCompleted(String bookId){
        AnalyticsLogger.logError("MyBookListAdapter","Within onDownloadcompleted "+host.currentTab);
        DownloadState.refreshNeeded=true;
        updateListItemStatus(bookId, "Remove");
        clearPendingState();
        notifyDataSetChanged();
    }

    /**
     * Undoes partial work: the stored json, then the files, then the label back to "Download". The
     * pending fields are left as they are.
     */
    public void onDownloadFailed(String bookId){
        AnalyticsLogger.logError("MyBookListAdapter", "within onDownloadFailed >> removeBookJsonFromDb"+host.currentTab);
        removeBookJsonFromDb(bookId);
        AnalyticsLogger.logError("MyBookListAdapter","within onDownloadFailed >> deleteBookOnFileSystem"+host.currentTab);
        deleteBookFiles(bookId);
        AnalyticsLogger.logError("MyBookListAdapter", "within onDownloadFailed >> updateBookDownloadStatusInListItem" + host.currentTab);

        updateListItemStatus(bookId, "Download");
        notifyDataSetChanged();
    }

    /**
     * The record stores download_id as a string, hence Long.parseLong. An empty record sets the
     * shared downloading flag to false and leaves the fields unchanged. A parse error leaves
     * whichever fields were read before it.
     */
    private void loadPendingDownload(){

                        String pendingDownload = prefs.getPendingDownloadJson();
                        if(pendingDownload.length()>0){
                            //pendingDownload = {book_id_exist:"", book_json:"" ,  download_id:""}
                            try {
                                JSONObject temp = new JSONObject(pendingDownload);
                                pendingDownloadId = Long.parseLong(temp.getString("download_id"));
                                pendingBookIdExist = temp.getString("book_id_exist");
                                pendingBookJson = temp.getString("book_json");


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        else{
                            DownloadState.downloading=false;
                        }

    }
    /**
     * Reconciles the persisted download with DownloadManager. Successful runs onDownloadSuccess
     * and clears the record, returning before the notify because the async task refreshes the list
     * when it ends. Failed undoes the partial work and clears the record. Running or pending marks
     * the row "Downloading" and sets the flag.
     */
    public void refreshList(){
        AnalyticsLogger.logError("MyBookListAdapter","within refreshList "+host.currentTab);

            loadPendingDownload();

            int status = getDownloadStatus(pendingDownloadId);
            if ( status == DownloadManager.STATUS_SUCCESSFUL) {
                AnalyticsLogger.logError("MyBookListAdapter","within refreshList STATUS_SUCCESSFUL"+host.currentTab);
                DownloadState.downloading=false;
                String filePath = getDownloadedFilePath(pendingDownloadId);
                onDownloadSuccess(pendingBookIdExist,filePath);
                prefs.setPendingDownload("");
                return;
            } else if(status == DownloadManager.STATUS_FAILED){
                AnalyticsLogger.logError("MyBookListAdapter","within refreshList STATUS_FAILED"+host.currentTab);
                DownloadState.downloading=false;
                onDownloadFailed(pendingBookIdExist);
                clearPendingState();
                prefs.setPendingDownload("");

            } else if (status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING) {
                AnalyticsLogger.logError("MyBookListAdapter","within refreshList STATUS_RUNNING || STATUS_PENDING");
                DownloadState.downloading=true;
                updateListItemStatus(pendingBookIdExist, "Downloading");
            }
            notifyDataSetChanged();


    }

    /**
     * Maps four DownloadManager reason codes to "error" and logs them under the names in the
     * messages. Any other reason, or a missing row, gives an empty string.
     */
    private String getDownloadErrorReason(long downloadID) {
        DownloadManager.Query query = new DownloadManager.Query()
                .setFilterById(downloadID);
        Cursor c = downloadManager.query(query);

        String returnError="";
        String errorMessage = "";
        if (c != null && c.moveToFirst()) {
            int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));



            switch(reason){
                case 1009:
                    errorMessage = "ERROR_FILE_ALREADY_EXISTS";
                    returnError = "error";
                    break;

                case 1006:
                    errorMessage = "ERROR_INSUFFICIENT_SPACE";
                    returnError = "error";
                    break;
                case 1007:
                    errorMessage = "ERROR_DEVICE_NOT_FOUND";
                    returnError = "error";
                    break;
                case 1008:
                    errorMessage = "ERROR_CANNOT_RESUME";
                    returnError = "error";
                    break;

            }

            if (returnError.length() > 0)
                AnalyticsLogger.logScreen("DOWNLOAD_ERROR",errorMessage);
        }

        return returnError;

    }

    /**
     * The saved root drops the file name and then the user folder: .../Download/u1/42.spk gives
     * .../Download. deleteBookFiles later extends that root with /userId/bookId. A second call for
     * the same book while it is being processed clears the guard instead.
     */
    public void onDownloadSuccess(String fileName ,String filePath) {
        //fileName is bookId

        // ignore a repeated success callback for the same book
        if(downloadingBookId.equals(fileName)){
            downloadingBookId="";
            return;
        }

        downloadingBookId = fileName;

        String directory = filePath.substring(0,filePath.lastIndexOf('/'));
        directory = directory.substring(0,directory.lastIndexOf('/'));
        prefs.saveDownloadPath(directory,"");

        AnalyticsLogger.logError("MyBookListAdapter","within onDownloadSuccess, init updateBookDowloadStatusInBackground"+host.currentTab);
        updateBookDownloadStatus(fileName, filePath);

    }

    /**
     * Only .spk files are handled. Entries are extracted into the same path without ".spk", so
     * .../42.spk becomes the folder .../42. A failing entry is logged and skipped, and the archive
     * is deleted after every entry has been tried.
     */
    private void unzipBook(String path) throws IOException {

        if(!path.endsWith(".spk"))
            return;
        File zipFile = new File(path);
        ZipFile zip = null;

        zip = new ZipFile(zipFile);

        String destinationFolder = path.replace(".spk","");
        File destinationDir = new File(destinationFolder);

        Enumeration zipFileEntries = zip.entries();
        // Process each entry
        while (zipFileEntries.hasMoreElements()) {
            // grab a zip file entry
            ZipEntry entry = (ZipEntry)zipFileEntries.nextElement();
            try {
                DownloadUtils.extractZipEntry(zip,entry,destinationDir,destinationFolder);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        zip.close();
        //once unziped delete file.
        zipFile.delete();
    }

    /**
     * In the background: unzip unless the book is a pdf, then POST "downloaded" with the device id
     * and model, retrying once on non-200 if a network is up. On a 200 the book json is appended
     * to the offline file. The result is handled only if the host fragment is still added;
     * otherwise the dialog and the guard stay as they are.
     */
    private void updateBookDownloadStatus(final String bookId, final String path) {


        new AsyncTask<Void, Void, String>() {

            protected void onPreExecute() {
                super.onPreExecute();
                if (progressDialog == null) {

                    progressDialog = new ProgressDialog(context);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage("Processing... ");
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }


            }
            @Override
            protected String doInBackground(Void... params) {

                try {
                    // An unzip failure is only logged; the server is still told.
                    if(!isPdfBook(bookId))
                        unzipBook(path);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                int status  = 0;
                String bookData="";
                ApiResponse apiResponse = new ApiResponse(bookData,AppUtils.DEFAULT_STATUS);
                Map<String,String> queryParam = new HashMap<>();
                queryParam.put("deviceId",AppUtils.getDeviceId(context) );
                queryParam.put("model",appLevel.getDeviceInfo() );


                try {
                    apiResponse = ApiClient.post("/offline/bookId/" +bookId+ "/downloaded",queryParam);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                status = apiResponse.getStatusCode();

                if (status == 200) {
                    AnalyticsLogger.logError("MyBookListAdapter","updateBookDowloadStatusInBackground response 200"+host.currentTab);

                    try {
                        JSONObject temp = new JSONObject(apiResponse.getBody());
                        // The response is parsed before the offline write, so a parse error skips
                        // that write and leaves bookData empty, which counts as failure.
                        bookData = temp.getJSONArray("downloadedBooks").toString();

                        // add json to database
                        addBookToOfflineList(bookId);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                } else if (AppUtils.isNetworkAvailable(context)) {
                    AnalyticsLogger.logError("MyBookListAdapter","Retry updateBookDowloadStatusInBackground"+host.currentTab);
                    try {
                        apiResponse = ApiClient.post("/offline/bookId/" +bookId+ "/downloaded",queryParam);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    status = apiResponse.getStatusCode();

                    if (status == 200) {
                        AnalyticsLogger.logError("MyBookListAdapter","Retry updateBookDowloadStatusInBackground response 200");
                        try {
                            JSONObject temp = new JSONObject(apiResponse.getBody());
                            bookData = temp.getJSONArray("downloadedBooks").toString();

                            // add json to database
                            addBookToOfflineList(bookId);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        bookData = "false";
                    }
                }
                return bookData;
            }



            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);

                if(host.isAdded()) {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }

                    // An empty string covers a first non-200 call with no network to retry. Either
                    // failure undoes the local files and json.
                    if (response.equals("false") || response.length() <= 0) {

                        AnalyticsLogger.logError("MyBookListAdapter", "updateBookDowloadStatusInBackground onPostExecute Failure");
                        String message = context.getResources().getString(R.string.somethingwentwrong);
                        //remove book from database (SQLite) & delete book on file system
                        onDownloadFailed(bookId);
                        AppUtils.showAlert(context, "Download Error", message);
                    } else {
                        AnalyticsLogger.logError("MyBookListAdapter", "updateBookDowloadStatusInBackground onPostExecute success");
                        prefs.markBookDownloaded(bookId);

                        // to enable old code
                        prefs.setDownloadedBookList(response);
                        onDownloadCompleted(bookId);
                    }
                    // Cleared so a later download of the same book is not taken for a repeat
                    // callback.
                    downloadingBookId="";
                }
            }
        }.execute(null, null, null);

    }

    /**
     * Updates only the first entry with the id and trims the status. No notify call is made here.
     */
    private void updateListItemStatus(String bookId, String status) {
        AnalyticsLogger.logError("MyBookListAdapter", "Within updateBookDownloadStatusInListItem"+status);

        for(BookEntity be : books){
            if(be.getBookIdExist().equals(bookId)){
                be.setDonloadStatus(status.trim());
                break;
            }
        }
    }

    /**
     * Clears in-memory fields only. The persisted record is cleared separately by
     * setPendingDownload("").
     */
    private void clearPendingState(){
        pendingBookIdExist = "";
        pendingDownloadId = -1;
        currentBookId="";
        pendingBookJson="";
    }

    /**
     * Persists {book_id_exist, download_id, book_json} with the id as a string, to match
     * Long.parseLong in loadPendingDownload. The json falls back to the list entry when none was
     * captured. A JSONException still saves whatever was put before it.
     */
    private void savePendingDownload(String bookId , long downloadId){
        //pendingDownload = {book_id_exist:"", book_json:"" ,  download_id:""}
        JSONObject temp = new JSONObject();
        try {
            temp.put("book_id_exist", bookId);
            temp.put("download_id", downloadId + "");

            if(pendingBookJson.equals("")){
                for(BookEntity be:books){
                    if(be.getBookIdExist().equals(bookId))
                    {
                        pendingBookJson = be.getBookJsonObject();
                        break;
                    }
                }
            }
            temp.put("book_json", pendingBookJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        prefs.setPendingDownload(temp.toString());

    }

    /**
     * Exceptions are swallowed, so calling this before registerReceivers or twice does not throw.
     * If the first unregister throws, the second is skipped.
     */
    public void unregisterReceivers(){
        try{
            context.unregisterReceiver(downloadCompleteReceiver);
            context.unregisterReceiver(notificationClickReceiver);
        } catch (Exception e){}
    }

    /**
     * Registers two receivers on the context. The notification-click receiver reconciles the
     * persisted record only when no download was started in this instance.
     */
    public void registerReceivers() {
        //register brodcast reciever on notification click
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED);

        notificationClickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                if(activeDownloadId==-1)
                    refreshAfterNotificationClick();


            }
        };

        context.registerReceiver(notificationClickReceiver, intentFilter);

        //register receiver on download complete
        intentFilter = new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downloadCompleteReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                // A completion while nothing was started here, for example after the adapter was
                // recreated, falls back to the persisted record.
                if(activeDownloadId==-1){
                    AnalyticsLogger.logError("MyBookListAdapter","within mDownloadCompleteReciever -1"+host.currentTab);
                    DownloadState.refreshNeeded = true;
                    refreshAfterNotificationClick();
                }
                else if(activeDownloadId == downloadId) {
                    AnalyticsLogger.logError("MyBookListAdapter","within mDownloadCompleteReciever"+host.currentTab);
                    DownloadState.downloading = false;


                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor c = downloadManager.query(query);
                    c.moveToFirst();

                    // An empty cursor means DownloadManager no longer has this id. The entry is
                    // removed, the row is reset and the record is cleared.
                    if(c.getCount() == 0){
                        downloadManager.remove(activeDownloadId);
                        updateListItemStatus(currentBookId,"Download");
                        prefs.setPendingDownload("");
                        notifyDataSetChanged();
                        return;
                    }

                    int columnIndex = c
                            .getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = c.getInt(columnIndex);

                    String filePath = null;
                    String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                    // The path comes from the local URI. The local filename column is read only on
                    // versions before Android N, where access to it is still allowed.
                    if (uriString != null) {
                        Uri fileUri = Uri.parse(uriString);
                        filePath = fileUri.getPath();
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    }

                    // Without a file path the download is treated as failed.
                    if(filePath==null) {

                        onDownloadFailed(currentBookId);
                        prefs.setPendingDownload("");
                        c.close();
                        return;
                    }
                    // Statuses other than successful and failed leave the row and record as they
                    // are.
                    switch (status) {
                        case DownloadManager.STATUS_SUCCESSFUL:
                            AnalyticsLogger.logError("MyBookListAdapter","within mDownloadCompleteReciever active tab >> STATUS_SUCCESSFUL"+host.currentTab);
                            onDownloadSuccess(currentBookId,filePath);
                            prefs.setPendingDownload("");
                            break;
                        case DownloadManager.STATUS_FAILED:
                            AnalyticsLogger.logError("MyBookListAdapter", "within mDownloadCompleteReciever active tab >> STATUS_FAILED"+host.currentTab);
                            onDownloadFailed(currentBookId);
                            prefs.setPendingDownload("");
                            break;
                    }
                    c.close();
                }
            }
        };
        context.registerReceiver(downloadCompleteReceiver, intentFilter);
    }

    /**
     * Like refreshList, but on success it only updates the row and calls neither unzip nor the
     * server. On failure it resets the label and clears the record without deleting files.
     */
    private void refreshAfterNotificationClick() {
        AnalyticsLogger.logError("MyBookListAdapter","within refreshList2");

            loadPendingDownload();

            int status = getDownloadStatus(pendingDownloadId);

            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                AnalyticsLogger.logError("MyBookListAdapter","within refreshList2 STATUS_SUCCESSFUL & starting onDownloadcompleted(), pendingBookId"+pendingBookIdExist);
                onDownloadCompleted(pendingBookIdExist);
                return;
            } else if (status == DownloadManager.STATUS_FAILED) {
                AnalyticsLogger.logError("MyBookListAdapter", "within refreshList2 STATUS_FAILED "+host.currentTab);

                updateListItemStatus(pendingBookIdExist, "Download");
                prefs.setPendingDownload("");
            } else if (status == DownloadManager.STATUS_RUNNING ||
                    status == DownloadManager.STATUS_PENDING ) {
                AnalyticsLogger.logError("MyBookListAdapter","within refreshList2 STATUS_RUNNING || STATUS_PENDING "+host.currentTab);
                DownloadState.downloading=true;

                updateListItemStatus(pendingBookIdExist, "Downloading");
            }

            notifyDataSetChanged();


    }
    /**
     * Clears the shared list in place, so anyone holding the same list sees it emptied.
     */
    public void clearBooks(){
        if(books!=null) {
            books.clear();
            notifyDataSetChanged();
        }
    }


    /**
     * Splits the stored comma-separated list, allowing spaces around commas: "a, b ,c" gives [a,
     * b, c]. Matching is exact, so "12" does not match "123".
     */
    public boolean isBookDownloaded(String bookId){
        boolean flag = false;
        ArrayList<String> downloadedList = new ArrayList<String>();
        AnalyticsLogger.logError("Reflowreader prefs.getDownloadedBookList()",prefs.getDownloadedBookList());
        String downLoadedBooks = prefs.getDownloadedBookList();
        downloadedList = new ArrayList<String>(Arrays.asList(downLoadedBooks.split("\\s*,\\s*")));
        if (downloadedList.contains(bookId)) {
            flag = true;
        }

        return flag;
    }

}
