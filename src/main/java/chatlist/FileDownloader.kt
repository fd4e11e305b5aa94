package chatlist

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment

/** Saves a chat file to the Downloads folder through the system's download manager. */
class FileDownloader {
    fun download(context: Context, fileName: String, link: String) {
        val request = DownloadManager.Request(Uri.parse(link))
            .setTitle(fileName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    }
}
