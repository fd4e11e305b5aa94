/*
 * Creates VideoView instances for participants and keeps them in two maps keyed by participant id,
 * one for camera video and one for screen share. A second request for the same id returns the
 * cached view. Removal and destroyAll tear views down through destroyView, which posts destroy to
 * the main thread. The self view lives in the camera map under "self" plus the id, so it never
 * collides with the regular entry for the same participant.
 */
package media2

import android.content.Context
import io.evbenor.core.VideoView
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import observability.DyteLogger
import participants.Participant
import waitlist.BaseParticipant

class AndroidVideoUtils(
    private val utilsProvider: PlatformUtilsProvider
) : VideoUtils {

    /**
     * Nothing in this class sets this to false, so cached views are always reused; the rebuild
     * steps after the cache check run only when it is false.
     */
    private var useCache = true
    private val localViews = HashMap<String, VideoView>()
    private val screenShareViews = HashMap<String, VideoView>()

    private fun destroyView(view: VideoView) {
        try {
            // destroy is posted to the main thread through MainScope, so this returns before the
            // view is actually torn down.
            MainScope().launch {
                view.destroy()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getVideoView(participant: Participant): VideoView {
        if (useCache && localViews.containsKey(participant.id)) return localViews.getValue(
            participant.id
        )

        val oldView = localViews[participant.id]

        val videoView =
            VideoView(utilsProvider.getPlatformUtils()
                .getActivity() as Context)

        videoView.setup(utilsProvider.getControllerContainer(), participant, false)
        localViews[participant.id] = videoView

        // The replaced view is destroyed only after the new one is stored, so the map never points
        // at a view that is being destroyed.
        oldView?.let { destroyView(it) }

        return videoView
    }

    override fun destroyAll() {
        DyteLogger.info("video_utils::destroyAll")

        localViews.values.forEach { view -> destroyView(view) }
        localViews.clear()

        screenShareViews.values.forEach { view -> destroyView(view) }
        screenShareViews.clear()
    }

    override fun removeVideoView(participant: BaseParticipant) {
        localViews[participant.id]?.let { view ->
            destroyView(view)
        }
        // The self entry under "self" plus the id is left alone here; only destroyAll clears it.
        localViews.remove(participant.id)
    }

    override fun getScreenShareView(participant: Participant): VideoView {
        if (useCache && screenShareViews.containsKey(participant.id)) return screenShareViews.getValue(
            participant.id
        )

        val oldView = screenShareViews[participant.id]

        val videoView =
            VideoView(utilsProvider.getPlatformUtils()
                .getActivity() as Context)

        // Passing true sets the view up for screen share rather than camera video.
        videoView.setup(utilsProvider.getControllerContainer(), participant, true)
        screenShareViews[participant.id] = videoView

        oldView?.let { destroyView(it) }

        return videoView
    }

    override fun getSelfVideoView(): VideoView {
        // The self view is rebuilt on every call, with no cache check. The previous view under
        // "self" plus the id is destroyed and replaced.
        val self = utilsProvider.getControllerContainer().selfController.getSelfParticipant()

        val videoView =
            VideoView(utilsProvider.getPlatformUtils()
                .getActivity() as Context)
        videoView.setup(utilsProvider.getControllerContainer(), self, false)

        val oldView = localViews["self" + self.id]

        oldView?.let { destroyView(it) }

        localViews["self" + self.id] = videoView

        return videoView
    }

    override fun removeScreenShareView(participant: BaseParticipant) {
        screenShareViews[participant.id]?.let { view -> destroyView(view) }

        screenShareViews.remove(participant.id)
    }
}
