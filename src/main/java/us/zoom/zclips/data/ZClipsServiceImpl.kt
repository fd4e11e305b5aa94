package us.zoom.zclips.data

import android.content.Context
import java.io.File
import us.zoom.proguard.PermissionIntentProvider
import us.zoom.zclips.ui.ZClipsRecordingViewModel

/** The clips module: bound to the app by the recorder's screen, it holds the module's objects. */
class ZClipsServiceImpl private constructor() {

    lateinit var zclipsDiContainer: ZClipsDiContainer
        private set

    fun init(context: Context) {
        val app = context.applicationContext
        if (!::zclipsDiContainer.isInitialized || zclipsDiContainer.context !== app) {
            zclipsDiContainer = ZClipsDiContainer(app)
            PermissionIntentProvider.bind(app)
        }
    }

    companion object {
        private val instance = ZClipsServiceImpl()

        fun getInstance(): ZClipsServiceImpl = instance
    }
}

class ZClipsDiContainer(val context: Context) {

    private var viewModel: ZClipsRecordingViewModel? = null

    /**
     * One recording session at a time: a screen that comes back finds the session it left, and a
     * session that has closed gives way to a new one.
     */
    val recordingViewModel: ZClipsRecordingViewModel
        get() = viewModel?.takeUnless { it.isClosed }
            ?: ZClipsRecordingViewModel(context, ZClipsRecorder(File(context.cacheDir, "zclips")), ZClipsUploader(context))
                .also { viewModel = it }
}
