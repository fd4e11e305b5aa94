package app.player

import android.content.Intent
import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem

/** The media items of a player intent: its data URI, with the subtitle file of the extras subtitle_uri, subtitle_mime_type and subtitle_language. */
object IntentUtil {

    @JvmStatic
    fun createMediaItemsFromIntent(intent: Intent): List<MediaItem> {
        val uri = intent.data ?: return emptyList()
        val item = MediaItem.Builder().setUri(uri).setMediaId(uri.toString())
        intent.getStringExtra("subtitle_uri")?.let {
            item.setSubtitleConfigurations(listOf(
                MediaItem.SubtitleConfiguration.Builder(Uri.parse(it))
                    .setMimeType(intent.getStringExtra("subtitle_mime_type"))
                    .setLanguage(intent.getStringExtra("subtitle_language"))
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                    .build()
            ))
        }
        return listOf(item.build())
    }
}
