package app.player

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.offline.DefaultDownloadIndex
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadRequest

/** The media that ExoPlayer's downloader keeps on this device (its download index, by URI); a completed one plays from there. */
class DownloadTracker(context: Context) {

    private val downloadIndex = DefaultDownloadIndex(StandaloneDatabaseProvider(context))

    fun getDownloadRequest(uri: Uri): DownloadRequest? =
        downloadIndex.getDownload(uri.toString())?.takeIf { it.state == Download.STATE_COMPLETED }?.request
}
