// Stand-in for the clips cloud the recorder uploads to: an upload needs a network connection, as the real
// one does, and keeps the clip in the app's files/clips folder.
package us.zoom.zclips.data

import android.content.Context
import android.net.ConnectivityManager
import java.io.File
import java.io.IOException

class ZClipsUploader(private val context: Context) {

    fun upload(clip: File): File {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectivity.activeNetworkInfo?.isConnected != true) throw IOException("no network")
        return clip.copyTo(File(context.filesDir, "clips/${clip.name}"), overwrite = true)
    }
}
