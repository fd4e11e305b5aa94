// Stand-in for the in-call audio module (native routing on a device): it lists the routes the
// platform's AudioManager offers (speaker, earpiece, a wired headset when one is plugged in,
// Bluetooth when SCO is available), selects one, and tells its listener when a headset is plugged.
package io.evbenor.core.incallmanager

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import listeners.InCallEventListener

class InCallManagerModule(private val activity: Activity, private val listener: InCallEventListener) {
    enum class AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE }

    private val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var selected: AudioDevice? = null
    private var started = false
    private val headsetReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            audioManager.isWiredHeadsetOn = intent.getIntExtra("state", 0) == 1
            listener.handleEvent("WiredHeadset", intent.getIntExtra("state", 0))
            updateAudioRoute()
            listener.handleEvent("onAudioDeviceChanged", selected?.name)
        }
    }

    fun start(media: String, auto: Boolean, ringback: String) {
        if (started) return
        started = true
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        activity.registerReceiver(headsetReceiver, IntentFilter(AudioManager.ACTION_HEADSET_PLUG))
    }

    fun stop() {
        if (!started) return
        started = false
        activity.unregisterReceiver(headsetReceiver)
        audioManager.mode = AudioManager.MODE_NORMAL
    }

    @Suppress("DEPRECATION")
    fun getAudioDevices(): Collection<AudioDevice> = listOfNotNull(
        AudioDevice.SPEAKER_PHONE,
        if (audioManager.isWiredHeadsetOn) AudioDevice.WIRED_HEADSET else AudioDevice.EARPIECE,
        if (audioManager.isBluetoothScoAvailableOffCall && audioManager.isBluetoothScoOn) AudioDevice.BLUETOOTH else null,
    )

    @Suppress("DEPRECATION")
    fun selectAudioDevice(device: AudioDevice) {
        if (device !in getAudioDevices()) return
        selected = device
        audioManager.isSpeakerphoneOn = device == AudioDevice.SPEAKER_PHONE
    }

    fun getSelectedAudioDevice(): AudioDevice? = selected

    /** A plugged headset takes the route; unplugged, the route goes back to the speaker. */
    fun updateAudioRoute() {
        val devices = getAudioDevices()
        selectAudioDevice(if (AudioDevice.WIRED_HEADSET in devices) AudioDevice.WIRED_HEADSET else selected?.takeIf { it in devices } ?: AudioDevice.SPEAKER_PHONE)
    }
}
