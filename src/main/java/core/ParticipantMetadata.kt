package core

import android.os.Handler
import android.os.Looper

/** The main thread's handler, shared by the download status registry's listeners. */
object ParticipantMetadata {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun getMainHandler(): Handler = handler
}
