/*
 * Shows a themed settings dialog that previews the local participant's tile and lets the user pick
 * an audio device and a video device from two spinners. onViewCreated finds the views, registers
 * observers on the view model's camera and speaker state, asks the view model to refresh, then
 * themes the views and fills both spinners from the device lists that the refresh loaded. A
 * Disabled state only clears the enabled flag on a label and its container. The state-dependent
 * backgrounds and text colors built in applyTheme turn that flag into a muted, half-transparent
 * look. Picking a spinner item forwards that device to the view model.
 */
package ui.settings

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.StateSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSpinner
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider

import app.meeting.MeetingClient
import app.ui.helpers.density
import dyte.io.uikit.view.DyteImageButton
import dyte.io.uikit.view.participanttile.DyteParticipantTileView
import dyte.resources.R
import dyte.resources.SdkHolder
import dyte.resources.ThemeProvider
import ui.state.CameraState
import ui.state.SpeakerState
import ui.theme.BorderRadius
import ui.theme.Style

class SettingsDialogFragment : DialogFragment() {
  /**
   * All view fields are lateinit and are assigned in onViewCreated, so reading one before then
   * throws UninitializedPropertyAccessException.
   */
  private lateinit var viewModel: SettingsViewModel
  private lateinit var audioDeviceSpinner: AppCompatSpinner
  private lateinit var videoDeviceSpinner: AppCompatSpinner
  private lateinit var selfParticipantTileView: DyteParticipantTileView
  private lateinit var ivClose: DyteImageButton
  private lateinit var cameraTextView: TextView
  private lateinit var speakerTextView: TextView
  private lateinit var cameraSpinnerContainer: ConstraintLayout
  private lateinit var speakerSpinnerContainer: ConstraintLayout
  private lateinit var settingsContainer: ConstraintLayout

  /**
   * Has the View.OnClickListener shape so it can be passed to the close button as a method
   * reference; the clicked view is ignored.
   */
  private fun dismissOnClick(view: View) {
    this.dismiss()
  }

  private fun populateAudioDevices() {
    // Reads the list that the view model filled in refreshState, so refreshState must run first;
    // an empty list gives the spinner no items.
    val audioDevices = viewModel.audioDevices
    val adapter =
      ArrayAdapter(
        requireContext(),
        R.layout.dyte_spinner_item,
        audioDevices.map { it.type.label() },
      )
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    val selectedItem = viewModel.selectedAudioDevice
    // A null selection, or a type not in the list, makes indexOfFirst return -1, which is passed
    // to setSelection as is. Matching is by type only, so if two devices share a type the first
    // one is chosen.
    val selectedItemIdx = audioDevices.indexOfFirst { it.type == selectedItem?.type }
    audioDeviceSpinner.adapter = adapter
    audioDeviceSpinner.setSelection(selectedItemIdx, false)
    audioDeviceSpinner.onItemSelectedListener =
      object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
          parent: AdapterView<*>?,
          view: View?,
          position: Int,
          id: Long,
        ) {
          // Adapter positions are indices into audioDevices because the labels were mapped from
          // the same list in the same order.
          viewModel.selectAudioDevice(audioDevices[position])
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
      }
  }

  private fun populateVideoDevices() {
    // Keeps the empty initial list if the view model found the camera unavailable on its first
    // refresh, because video devices are loaded only in the enabled branch of refreshState.
    val videoDevices = viewModel.videoDevices
    // Unlike the audio spinner, these labels use the type's name property rather than label().
    val adapter =
      ArrayAdapter(
        requireContext(),
        R.layout.dyte_spinner_item,
        videoDevices.map { it.type.name },
      )
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    val selectedItem = viewModel.selectedVideoDevice
    val selectedItemIdx = videoDevices.indexOfFirst { it.type == selectedItem?.type }
    videoDeviceSpinner.adapter = adapter
    videoDeviceSpinner.setSelection(selectedItemIdx, false)
    videoDeviceSpinner.onItemSelectedListener =
      object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
          parent: AdapterView<*>?,
          view: View?,
          position: Int,
          id: Long,
        ) {
          viewModel.selectVideoDevice(videoDevices[position])
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
      }
  }

  private fun bindSelfParticipant(dyteMobileClient: MeetingClient) {
    // Takes the meeting client from SdkHolder, the same source the view model reads, and shows its
    // self participant in the preview tile.
    selfParticipantTileView.bindParticipant(
      dyteMobileClient.self,
    )
  }

  /**
   * Each container gets its own state-dependent drawable, and the labels get color lists, so a
   * later isEnabled = false from a Disabled state changes their look without the theme being
   * applied again.
   */
  private fun applyTheme(style: Style) {
    selfParticipantTileView.applyStyle(style)
    val textColor = createTextColors(style)
    cameraTextView.setTextColor(textColor)
    speakerTextView.setTextColor(textColor)
    cameraSpinnerContainer.background = createBackground(cameraSpinnerContainer, style)
    speakerSpinnerContainer.background = createBackground(speakerSpinnerContainer, style)
  }

  private fun createBackground(
    clVideoSpinner: View,
    style: Style,
  ): Drawable {
    // StateListDrawable uses the first entry whose state set matches, and WILD_CARD matches every
    // state, so the disabled entry must be added first or it would never be chosen.
    val selector = StateListDrawable()

    // The radius comes from the style's ONE size scaled by the view's density; both entries share
    // it, so the corners stay the same when the enabled state changes.
    val noBorderRadius =
      style.borderRadius
        .resolve(
          BorderRadius.Size.ONE,
          clVideoSpinner.density,
        )

    selector.addState(
      intArrayOf(-android.R.attr.state_enabled),
      GradientDrawable().apply {
        // An alpha of 128 out of 255 makes the muted color roughly half transparent while the
        // container is disabled.
        this.setColor(
          ColorUtils.setAlphaComponent(
            style.colors.background.muted,
            128,
          ),
        )
        cornerRadius = noBorderRadius
      },
    )
    selector.addState(
      StateSet.WILD_CARD,
      GradientDrawable().apply {
        this.setColor(
          style.colors.background.elevated,
        )
        cornerRadius = noBorderRadius
      },
    )
    return selector
  }

  private fun createTextColors(style: Style): ColorStateList {
    // Follows the same first-match rule as the background: the disabled entry comes before the
    // wildcard, so enabled labels get color1 and disabled ones get color3 at alpha 128.
    return ColorStateList(
      arrayOf(
        intArrayOf(-android.R.attr.state_enabled),
        StateSet.WILD_CARD,
      ),
      intArrayOf(
        ColorUtils.setAlphaComponent(
          style.colors.text.onBackground.color3,
          128,
        ),
        style.colors.text.onBackground.color1,
      ),
    )
  }

  override fun getTheme(): Int {
    return R.style.DialogTheme
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View? {
    // attachToRoot is false because the fragment framework adds the returned view to the container
    // itself.
    return inflater.inflate(
      R.layout.fragment_dyte_settings,
      container,
      false,
    )
  }

  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?,
  ) {
    super.onViewCreated(view, savedInstanceState)
    // The view model is scoped to this fragment, so its device lists and states outlive a
    // configuration change of the fragment's view.
    viewModel = ViewModelProvider(this)[SettingsViewModel::class.java]
    settingsContainer = view.findViewById(R.id.containerSettings)
    settingsContainer.setBackgroundColor(ThemeProvider.getStyle().colors.background.base)
    ivClose = view.findViewById(R.id.ivClose)
    cameraTextView = view.findViewById(R.id.tvCameraLable)
    speakerTextView = view.findViewById(R.id.tvAudioLable)
    cameraSpinnerContainer = view.findViewById(R.id.clVideoSpinner)
    speakerSpinnerContainer = view.findViewById(R.id.clAudioSpinner)
    selfParticipantTileView =
      view.findViewById(
        R.id.dyteparticipanttileview_settings_screen,
      )
    audioDeviceSpinner = view.findViewById(R.id.spAudioSource)
    videoDeviceSpinner = view.findViewById(R.id.spVideoSource)

    // LiveData delivers to an observer only once the view lifecycle is started, and then it sends
    // the latest value, so the state set by refreshState below still reaches this observer.
    viewModel.getCameraState().observe(viewLifecycleOwner, {
      when (it) {
        // Only Disabled acts; Enabled and Idle leave the views as they are.
        CameraState.Disabled -> {
          cameraTextView.isEnabled = false
          cameraSpinnerContainer.isEnabled = false
        }
        is CameraState.Enabled -> {}
        CameraState.Idle -> {}
      }
    })

    viewModel.getSpeakerState().observe(viewLifecycleOwner, {
      when (it) {
        SpeakerState.Disabled -> {
          speakerTextView.isEnabled = false
          speakerSpinnerContainer.isEnabled = false
        }
        is SpeakerState.Enabled -> {}
        SpeakerState.Idle -> {}
      }
    })

    ivClose.setOnClickListener(::dismissOnClick)
    // Must run before populateVideoDevices and populateAudioDevices, which read the lists it
    // fills. It runs after the observers are registered so that they receive the resulting states.
    viewModel.refreshState()
    applyTheme(ThemeProvider.getStyle())
    bindSelfParticipant(SdkHolder.getMeetingClient())
    populateVideoDevices()
    populateAudioDevices()
  }
}
