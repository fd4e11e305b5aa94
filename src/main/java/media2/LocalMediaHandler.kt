/*
 * Tracks the local cameras and audio outputs for a call and switches between them. init must run
 * first: it lists the cameras, selects a front one, starts the in-call audio module with this
 * handler as its listener, and builds the audio list. Until then, the audio methods would hit the
 * uninitialized lateinit module. The audio list is rebuilt when the module reports
 * onAudioDeviceChanged, and audio selection converts between the module's enum and
 * AudioDeviceType.
 */
package media2

import android.app.Activity
import android.app.Application
import camera.DyteCameraManager
import controllers.UiState
import io.evbenor.core.incallmanager.InCallManagerModule
import listeners.InCallEventListener
import observability.DyteLogger
import media.CommonMediaUtils
import participants.AudioDevice
import participants.AudioDeviceType
import participants.CameraFacing
import participants.DyteVideoDevice

class LocalMediaHandler(private val utilsProvider: UtilsProvider) :
    CommonMediaUtils(), MediaUtils, InCallEventListener {
    /**
     * Set in init; dispose checks isInitialized before stopping it.
     */
    private lateinit var inCallManagerModule: InCallManagerModule

    private lateinit var dyteCameraManager: DyteCameraManager

    /**
     * Stays null if init finds no front camera.
     */
    private var selectedVideoDevice: DyteVideoDevice? = null

    /**
     * The getters return these lists directly, so callers see each clear-and-refill in place.
     */
    private val audioDevices = arrayListOf<AudioDevice>()
    private val videoDevices = arrayListOf<DyteVideoDevice>()

    /**
     * Maps each module enum value one-to-one to an AudioDevice; NONE is kept as an UNKNOWN entry
     * rather than skipped.
     */
    private fun updateAudioDevices() {
        val notFormatted = inCallManagerModule.getAudioDevices()

        // Clearing first stops repeat calls from piling up duplicate entries.
        audioDevices.clear()
        for (i in notFormatted) {
            when (i) {
                InCallManagerModule.AudioDevice.SPEAKER_PHONE -> audioDevices.add(
                    AudioDevice(
                        "speaker",
                        AudioDeviceType.SPEAKER
                    )
                )
                InCallManagerModule.AudioDevice.WIRED_HEADSET -> audioDevices.add(
                    AudioDevice(
                        "wired",
                        AudioDeviceType.WIRED
                    )
                )
                InCallManagerModule.AudioDevice.EARPIECE -> audioDevices.add(
                    AudioDevice(
                        "earpiece",
                        AudioDeviceType.EAR_PIECE
                    )
                )
                InCallManagerModule.AudioDevice.BLUETOOTH -> audioDevices.add(
                    AudioDevice(
                        "bluetooth",
                        AudioDeviceType.BLUETOOTH
                    )
                )
                InCallManagerModule.AudioDevice.NONE -> {
                    audioDevices.add(
                        AudioDevice(
                            "unknown",
                            AudioDeviceType.UNKNOWN
                        )
                    )
                }
            }
        }
    }

    override fun setAudioDevice(device: AudioDevice) {
        DyteLogger.info("LocalMediaHandler::setAudioDevice::${device.type}")

        // Any type without a case here, such as UNKNOWN, returns early and leaves the route
        // unchanged.
        val currentDevice = when (device.type) {
            AudioDeviceType.WIRED -> InCallManagerModule.AudioDevice.WIRED_HEADSET
            AudioDeviceType.SPEAKER -> InCallManagerModule.AudioDevice.SPEAKER_PHONE
            AudioDeviceType.BLUETOOTH -> InCallManagerModule.AudioDevice.BLUETOOTH
            AudioDeviceType.EAR_PIECE -> InCallManagerModule.AudioDevice.EARPIECE
            else -> return
        }

        inCallManagerModule.selectAudioDevice(currentDevice)
    }


    override fun getCurrentVideoDevice(): DyteVideoDevice? {
        // Example: if init found no front camera, the first camera listed by DyteCameraManager is
        // reported; if there are no cameras, the result is null.
        return selectedVideoDevice ?: videoDevices.firstOrNull()
    }

    /**
     * The module calls this because init passes this handler as its listener; only
     * onAudioDeviceChanged is acted on.
     */
    override fun handleEvent(event: String?, data: Any?) {
        when (event) {
            "MediaButton" -> {}
            "NoisyAudio" -> {}
            "Proximity" -> {}
            "onAudioFocusChange" -> {}
            "onAudioDeviceChanged" -> {
                DyteLogger.info("LocalMediaHandler::onAudioDeviceChanged")
                updateAudioDevices()
                // After the list is refreshed, the UI state is set to Connecting.
                utilsProvider.getControllerContainer().getUiStateController().setState(UiState.Connecting)
            }
            "WiredHeadset" -> {}
        }
    }

    override fun init() {
        // Both casts throw ClassCastException if the platform utils return other types.
        val app = utilsProvider.getPlatformUtils().getApplication() as Application
        dyteCameraManager = DyteCameraManager(app)

        videoDevices.clear()
        videoDevices.addAll(dyteCameraManager.getDevices())

        DyteLogger.info("LocalMediaHandler::video_devices::${videoDevices.map { it.type }}")

        // Picks the first FRONT camera, if there is one.
        selectedVideoDevice = videoDevices.firstOrNull {
            return@firstOrNull it.type == CameraFacing.FRONT
        }

        val activity = utilsProvider.getPlatformUtils().getActivity() as Activity
        inCallManagerModule = InCallManagerModule(
            activity,
            this
        )
        inCallManagerModule.start(
            "audio",
            true,
            ""
        )

        updateAudioDevices()

        DyteLogger.info("LocalMediaHandler::audio_devices::${audioDevices.map { it.type }}")
        inCallManagerModule.updateAudioRoute()
    }

    override fun getVideoDevices(): List<DyteVideoDevice> {
        return videoDevices
    }

    override fun getAudioDevices(): List<AudioDevice> {
        return audioDevices
    }

    override fun getCurrentAudioDevice(): AudioDevice {
        val currentDevice = AudioDevice("unknowm", AudioDeviceType.UNKNOWN)

        // Returns the fallback when the module has no selection.
        val audioDevice = inCallManagerModule.getSelectedAudioDevice() ?: return currentDevice
        val device = audioDevices.firstOrNull {
            // A match needs label() of a listed type to equal the module enum's name; if nothing
            // matches, the fallback is returned.
            return@firstOrNull it.type.label() == audioDevice.name
        } ?: currentDevice

        return device
    }

    /**
     * Does nothing; the module is stopped in dispose.
     */
    override fun release() {
    }

    override fun dispose() {
        super.dispose()
        // The guard keeps dispose from throwing UninitializedPropertyAccessException when init
        // never ran.
        if (::inCallManagerModule.isInitialized) {
            inCallManagerModule.stop()
        }
    }

    override fun setVideoDevice(device: DyteVideoDevice) {
        DyteLogger.info("LocalMediaHandler::setVideoDevice::${device.type}")
        // Choosing the current camera again does nothing. Otherwise the inherited switchCamera,
        // which takes no device argument, is called before the new selection is stored.
        if (selectedVideoDevice != device) {
            switchCamera()
            selectedVideoDevice = device
        }
    }

}
