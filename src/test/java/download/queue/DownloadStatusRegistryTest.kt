package download.queue

import android.os.Looper
import download.DownloadListener
import download.DownloadStatus
import download.DownloadTask
import events.ProcessedStats
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The download snapshot and the listeners it tells of each update. */
@RunWith(RobolectricTestRunner::class)
class DownloadStatusRegistryTest {

    @Test
    fun aListenerHearsEachUpdateButNotABlockUpdate() {
        val registry = DownloadStatusRegistry(1, "courses")
        val task = object : DownloadTask { override val status = DownloadStatus.DOWNLOADING }
        val heard = ArrayList<String>()
        registry.addListener(object : DownloadListener {
            override fun onUpdate(downloads: List<DownloadTask>, reason: ProcessedStats) { heard += "all $reason" }
            override fun onDownloadUpdate(downloads: List<DownloadTask>, download: DownloadTask, reason: ProcessedStats) { heard += "one $reason" }
        })
        registry.onUpdate(listOf(task), task, ProcessedStats.DOWNLOAD_BLOCK_UPDATED)
        registry.onUpdate(listOf(task), task, ProcessedStats.DOWNLOAD_UPDATED)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("all DOWNLOAD_UPDATED", "one DOWNLOAD_UPDATED"), heard)
        assertEquals(listOf(task), registry.downloadingDownloads)
    }
}
