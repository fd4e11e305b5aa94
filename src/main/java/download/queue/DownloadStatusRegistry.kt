/*
 * Keeps a snapshot of download tasks and splits it into one list per status, then passes each
 * update to registered listeners on the main handler. Assigning allDownloads rebuilds all nine
 * status lists in one pass, so they match the snapshot just assigned. onUpdate is the entry point:
 * it stores the snapshot and then notifies listeners unless the event is a block update. The
 * listener set is guarded by its own lock, which add, remove and dispatch all take.
 */
package download.queue

import core.ParticipantMetadata
import download.DownloadListener
import download.DownloadObserver
import download.DownloadStatus
import download.DownloadTask
import events.ProcessedStats

internal class DownloadStatusRegistry(private val groupId: Int, private val namespace: String) : DownloadObserver {

    // Setting all downloads splits them into the per-status lists
    @Volatile
    override var allDownloads : List<DownloadTask> = emptyList()
        set(value) {
            // Each filter reads the task status at assignment time, so a task changing status
            // later is not moved until the next snapshot. For example, one QUEUED and two
            // COMPLETED tasks give queuedDownloads size 1, completedDownloads size 2, and the rest
            // empty. A task whose status matches none of the nine appears only in allDownloads.
            field = value
            queuedDownloads = value.filter { it.status == DownloadStatus.QUEUED }
            addedDownloads = value.filter { it.status == DownloadStatus.ADDED }
            pausedDownloads = value.filter { it.status == DownloadStatus.PAUSED }
            downloadingDownloads = value.filter { it.status == DownloadStatus.DOWNLOADING }
            completedDownloads = value.filter { it.status == DownloadStatus.COMPLETED }
            cancelledDownloads = value.filter { it.status == DownloadStatus.CANCELLED }
            failedDownloads = value.filter { it.status == DownloadStatus.FAILED }
            deletedDownloads = value.filter { it.status == DownloadStatus.DELETED }
            removedDownloads = value.filter { it.status == DownloadStatus.REMOVED }
        }

    /**
     * Assigning a single status list directly replaces only that list, so it can differ from
     * allDownloads until the next snapshot is set.
     */
    override var queuedDownloads : List<DownloadTask> = emptyList()
        set(value) {
            field = value
        }

    override var addedDownloads : List<DownloadTask> = emptyList()
        set(value) {
            field = value
        }

    override var pausedDownloads : List<DownloadTask> = emptyList()
        set(value) {
            field = value
        }

    override var downloadingDownloads : List<DownloadTask> = emptyList()
        set(value) {
            field = value
        }

    override var completedDownloads : List<DownloadTask> = emptyList()
        set(value) {
            field = value
        }

    override var cancelledDownloads : List<DownloadTask> = emptyList()
        set(value) {
            field = value
        }

    override var failedDownloads : List<DownloadTask> = emptyList()
        set(value) {
            field = value
        }

    override var deletedDownloads : List<DownloadTask> = emptyList()
        set(value) {
            field = value
        }

    override var removedDownloads : List<DownloadTask> = emptyList()
        set(value) {
            field = value
        }

    /**
     * Being a set, adding the same listener twice keeps one entry, so it is notified once per
     * update.
     */
    private val listenerSet: MutableSet<DownloadListener> = mutableSetOf()

    fun addListener(listener: DownloadListener) = synchronized(listenerSet) { listenerSet.add(listener) }

    fun removeListener(listener: DownloadListener) = synchronized(listenerSet) { listenerSet.remove(listener) }

    fun onUpdate(downloads: List<DownloadTask>, download: DownloadTask?, status: ProcessedStats) {
        allDownloads = downloads
        // Block updates are not forwarded to listeners
        if (status != ProcessedStats.DOWNLOAD_BLOCK_UPDATED) {
            // The posted block uses the downloads argument captured here, not the current
            // allDownloads, which a later onUpdate may already have replaced when it runs.
            ParticipantMetadata.getMainHandler().post {
                // Listeners are called while holding the lock, so addListener or removeListener
                // from another thread waits until dispatch finishes.
                synchronized(listenerSet) {
                    listenerSet.forEach { listener ->
                        listener.onUpdate(downloads, status)
                        // Every listener gets onUpdate, and onDownloadUpdate follows only when a
                        // specific task came with the event.
                        if (download != null) {
                            listener.onDownloadUpdate(downloads, download, status)
                        }
                    }
                }
            }
        }
    }
}
