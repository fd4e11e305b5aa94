package events

/** Why a download group's snapshot was updated. */
enum class ProcessedStats { DOWNLOAD_UPDATED, DOWNLOAD_BLOCK_UPDATED }
