package uikit

import android.app.Activity
import app.meeting.MeetingClient
import app.meeting.MeetingClientFactory
import dyte.resources.SdkHolder
import dyte.resources.ThemeProvider
import participants.DyteMeetingInfo
import ui.theme.Style

/** One row of the meeting UI that the app may turn off. */
class Option(val disabled: Boolean)

/** The options of the meeting UI: participants, polls, plugins and chat. */
class Ui(val participants: Option, val polls: Option, val plugins: Option, val chat: Option)

class Config(val ui: Ui)

/** What the app hands the UI kit: the hosting activity, whom to join as, and the UI options. */
class UiKitInfo(val activity: Activity, val meetingInfo: DyteMeetingInfo, val config: Config)

/** Builds the meeting client that the UI kit's screens and view model share. */
class DyteMeetingBuilder private constructor(val info: UiKitInfo) {

    fun create(): MeetingClient = MeetingClientFactory.create(info.activity).also { SdkHolder.hold(it, info) }

    fun theme(): Style = ThemeProvider.getStyle()

    companion object {
        private var current: DyteMeetingBuilder? = null

        fun build(info: UiKitInfo) = DyteMeetingBuilder(info).also { current = it }

        fun get(): DyteMeetingBuilder = current ?: throw IllegalStateException("DyteMeetingBuilder.build was not called")
    }
}

/** A part of the meeting UI that holds listeners until the screen goes. */
interface UiKitComponent {
    fun onDestroy()
}

/** The meeting UI's parts that are alive now. */
object UiKitState {
    private val components = mutableListOf<UiKitComponent>()

    fun current() = this

    fun components(): List<UiKitComponent> = components.toList()

    fun register(component: UiKitComponent) {
        components += component
    }

    fun unregister(component: UiKitComponent) {
        components -= component
    }
}

/** The design tokens of the meeting UI. */
object UiKitTheme {
    fun tokens(): Style = ThemeProvider.getStyle()
}
