package app.player

import android.content.Context
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSource

/** What the course player is built from: its data sources (files and HTTP), its renderers, and the tracker of downloaded media. */
object PlayerUtil {

    private var downloadTracker: DownloadTracker? = null

    @JvmStatic
    fun getDataSourceFactory(context: Context?): DataSource.Factory = DefaultDataSource.Factory(context!!.applicationContext)

    /** Extension decoders (when the app has any) come first when preferred. */
    @JvmStatic
    fun buildRenderersFactory(context: Context?, preferExtensionRenderer: Boolean): RenderersFactory =
        DefaultRenderersFactory(context!!.applicationContext).setExtensionRendererMode(
            if (preferExtensionRenderer) DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
            else DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
        )

    @JvmStatic
    @Synchronized
    fun getDownloadTracker(context: Context?): DownloadTracker =
        downloadTracker ?: DownloadTracker(context!!.applicationContext).also { downloadTracker = it }
}
