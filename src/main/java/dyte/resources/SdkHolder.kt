package dyte.resources

import app.meeting.MeetingClient
import com.spbmacademy.courses.R
import androidx.core.content.ContextCompat
import uikit.UiKitInfo
import ui.theme.BackgroundColors
import ui.theme.BrandColors
import ui.theme.ColorScheme
import ui.theme.OnColors
import ui.theme.Style

/** The meeting client that the UI kit's screens share, with what it was built from. */
object SdkHolder {
    private var client: MeetingClient? = null
    private var info: UiKitInfo? = null

    fun hold(client: MeetingClient, info: UiKitInfo) {
        this.client = client
        this.info = info
    }

    fun getMeetingClient(): MeetingClient = client ?: throw IllegalStateException("no meeting client built")

    fun getInfo(): UiKitInfo = info ?: throw IllegalStateException("no meeting client built")
}

/** The meeting UI's style, from the app's colours. */
object ThemeProvider {
    fun getStyle(): Style {
        val context = SdkHolder.getInfo().activity
        fun color(id: Int) = ContextCompat.getColor(context, id)
        val text = color(R.color.dyte_text)
        val onBackground = OnColors.OnBackgroundColors(text, text, color(R.color.dyte_text_muted), text, text)
        return Style(
            ColorScheme(
                BrandColors(color(R.color.colorPrimary)),
                BackgroundColors(color(R.color.dyte_background), color(R.color.dyte_background_elevated), color(R.color.dyte_background_muted)),
                OnColors(OnColors.OnBrandColors(text, text, text, text, text), onBackground),
            )
        )
    }
}

/** The meeting client, as the chat screen reads it. */
object ConsumerPeerInfo {
    fun getMeeting(): MeetingClient = SdkHolder.getMeetingClient()
}

/** The design tokens, as the chat screen reads them. */
object DyteDesign {
    fun getTokens(): Style = ThemeProvider.getStyle()
}

/** The UI kit's dialog styles. */
object SettingsTheme {
    val AppBottomSheetDialogTheme = com.spbmacademy.courses.R.style.AppBottomSheetDialogTheme
}
