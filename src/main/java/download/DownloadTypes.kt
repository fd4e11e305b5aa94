package download

import events.ProcessedStats

/** The states a download passes through. */
enum class DownloadStatus { QUEUED, ADDED, PAUSED, DOWNLOADING, COMPLETED, CANCELLED, FAILED, DELETED, REMOVED }

/** One download, as far as the status registry reads it. */
interface DownloadTask {
    val status: DownloadStatus
}

/** A group's downloads, all of them and split by status. */
interface DownloadObserver {
    var allDownloads: List<DownloadTask>
    var queuedDownloads: List<DownloadTask>
    var addedDownloads: List<DownloadTask>
    var pausedDownloads: List<DownloadTask>
    var downloadingDownloads: List<DownloadTask>
    var completedDownloads: List<DownloadTask>
    var cancelledDownloads: List<DownloadTask>
    var failedDownloads: List<DownloadTask>
    var deletedDownloads: List<DownloadTask>
    var removedDownloads: List<DownloadTask>
}

/** Hears a group's downloads change, and which download changed when one did. */
interface DownloadListener {
    fun onUpdate(downloads: List<DownloadTask>, reason: ProcessedStats)
    fun onDownloadUpdate(downloads: List<DownloadTask>, download: DownloadTask, reason: ProcessedStats)
}
