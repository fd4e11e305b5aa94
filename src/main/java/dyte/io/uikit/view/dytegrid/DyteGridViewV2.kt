/*
 * Renders a meeting's stage as either a paged participant grid or a custom layout: one main
 * renderer (a screen share, a plugin WebView or the pinned participant) plus a strip of peers.
 * attachMeeting stores the meeting, renders once and registers listeners; from then on, every
 * participant, plugin and room event calls refreshLayout. refreshLayout reads the participants
 * module and picks a branch, then calls bindGridPeers or bindHorizontalPeers. Those two fill
 * ParticipantAdapter lists built by ParticipantListBuilder. The two binders share layoutMode, and
 * it decides whether the next bind must create a fresh adapter.
 */
package dyte.io.uikit.view.dytegrid

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dyte.io.uikit.view.DyteImageButton
import dyte.io.uikit.view.DytePluginTagTextView
import dyte.io.uikit.view.DyteScreenShareTagTextView
import dyte.io.uikit.view.DyteTagTextView
import dyte.io.uikit.view.DyteVideoPeer
import grid.ParticipantAdapter
import grid.ParticipantListBuilder
import app.ui.helpers.ConsentUtils
import app.ui.helpers.ViewHelpers
import app.ui.helpers.density
import listeners.MeetingListener
import listeners.ParticipantListener
import listeners.PluginListener
import app.meeting.MeetingClient
import participants.MeetingType
import participants.Participant
import dyte.resources.DyteDrawables
import resources.DyteLayouts
import resources.DyteStrings
import dyte.resources.ViewIds
import ui.theme.BorderRadius
import ui.theme.Style
import waitlist.Plugin

class DyteGridViewV2 : LinearLayout {

  /**
   * Whether the peer strip is currently hidden by the full-screen button; toggled only by that
   * button's click handler.
   */
  private var isFullScreen: Boolean = false
  private var fullScreenEnabled: Boolean = false
  /**
   * Records which binder ran last: bindGridPeers sets "active" and bindHorizontalPeers sets
   * "custom". Each binder compares it to detect a layout switch and rebuild its adapter.
   */
  private var layoutMode = "active"
  /**
   * Cache of plugin WebViews keyed by plugin id, filled by plugin events and by showPlugin, so one
   * view instance is reused across refreshes.
   */
  private val pluginViews: HashMap<String, WebView> = hashMapOf()
  /**
   * A 12-span grid; each item's width comes from the span size it reports in bindGridPeers, so an
   * item returning 6 fills half a row and one returning 12 fills a whole row.
   */
  private val gridLayoutManager: GridLayoutManager by lazy { GridLayoutManager(context, 12) }
  private val horizontalLayoutManager: LinearLayoutManager by lazy {
    LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
  }
  private val verticalLayoutManager: LinearLayoutManager by lazy {
    LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
  }
  private lateinit var adapter: ParticipantAdapter
  private lateinit var rvPeersAdapter: ParticipantAdapter
  private lateinit var rvPeers: RecyclerView
  private lateinit var rvPeersHorizontal: RecyclerView
  private lateinit var clCustomGrid: ConstraintLayout
  private lateinit var clCustomRenderer: RelativeLayout
  private lateinit var llCustomRendererTags: LinearLayout
  private lateinit var dvpCustom: DyteVideoPeer
  private lateinit var ivPinned: View

  private lateinit var emptyStageView: LinearLayoutCompat
  private lateinit var emptyStageTitleTextView: AppCompatTextView
  private lateinit var emptyStageMessageTextView: AppCompatTextView
  
  private lateinit var meeting: MeetingClient
  private val participantListBuilder = ParticipantListBuilder()
  private lateinit var fullScreenView: DyteImageButton

  /**
   * Every participant change re-renders the whole stage through refreshLayout rather than patching
   * single items.
   */
  private val participantListener = object : ParticipantListener {
    override fun onParticipantJoined(participant: Participant) {
      super.onParticipantJoined(participant)
      refreshLayout()
    }

    override fun onParticipantLeft(participant: Participant) {
      super.onParticipantLeft(participant)
      refreshLayout()
    }

    override fun onParticipantUpdated(participant: Participant) {
      super.onParticipantUpdated(participant)
      refreshLayout()
    }

    override fun onParticipantRemoved(participant: Participant) {
      super.onParticipantRemoved(participant)
      refreshLayout()
    }

    override fun onActiveParticipantsChanged(active: List<Participant>) {
      println("DyteMobileClient | DyteGridViewV2 onActiveParticipantsChanged ${active.map { it.name }}")
      super.onActiveParticipantsChanged(active)
      refreshLayout()
    }
  }

  // The relay the meeting holds for participantListener, kept so that it can be removed.
  private val participantRelay = participantListener.relay()

  private val pluginListener = object : PluginListener {
    override fun onPluginAdded(plugin: Plugin) {
      super.onPluginAdded(plugin)
      // The WebView is cached before the refresh so showPlugin finds it when refreshLayout picks
      // this plugin.
      pluginViews[plugin.id] = plugin.webView
      refreshLayout()
    }

    override fun onPluginUpdated(plugin: Plugin) {
    }

    override fun onPluginRemoved(plugin: Plugin) {
      super.onPluginRemoved(plugin)
      pluginViews.remove(plugin.id)
      refreshLayout()
    }
  }

  private val meetingListener = object : MeetingListener {
    override fun onRoomJoined() {
      super.onRoomJoined()
      // Passed as a first render, so bindGridPeers recreates its adapter instead of diffing
      // against a stale list.
      refreshLayout(true)
    }
  }
  constructor(context: Context) : super(context) {
    initViews(context)
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    initViews(context)
  }

  constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
  ) : super(context, attrs, defStyleAttr) {
    initViews(context)
  }

  /**
   * Adds a selectable tag for a plugin to the tag row; clicking it shows the plugin in the main
   * renderer and moves the selection to this tag.
   */
  private fun addPluginTag(plugin: Plugin) {
    val tag = DytePluginTagTextView(context)
    tag.text = plugin.name

    tag.setOnClickListener {
      showPlugin(plugin)
      // Each child is cast to DyteTagTextView, so only tags of that type may be placed in this row
      // or the click throws ClassCastException.
      llCustomRendererTags.children.forEach { (it as DyteTagTextView).setUnSelected() }
      tag.setSelected()
    }

    llCustomRendererTags.addView(tag)
    val layoutParams = tag.layoutParams as LayoutParams
    val marginInDp = 2
    val leftRightMarginInDp = 8
    val screenDensity = resources.displayMetrics.density
    // Margins are given in dp and scaled by screen density; at density 2.0 the 8dp sides become
    // 16px and the 2dp top and bottom become 4px.
    layoutParams.setMargins(
      (leftRightMarginInDp * screenDensity).toInt(),
      (marginInDp * screenDensity).toInt(),
      (leftRightMarginInDp * screenDensity).toInt(),
      (marginInDp * screenDensity).toInt()
    )
  }

  private fun showPlugin(plugin: Plugin) {
    // Reuses the cached WebView for this id, or caches the plugin's own view on first use.
    val webView =
      pluginViews.get(plugin.id)
                 ?: plugin.webView.also { pluginViews.put(plugin.id, it) }

    clCustomRenderer.removeAllViews()

    (webView.parent as? ViewGroup)?.removeView(webView)
    // The WebView is detached from any earlier parent first, because a View can have only one
    // parent and addView would otherwise throw IllegalStateException.
    clCustomRenderer.addView(webView)
    webView.layoutParams = RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.MATCH_PARENT,
      RelativeLayout.LayoutParams.MATCH_PARENT
    )

    ViewHelpers.showView(clCustomRenderer)
    ViewHelpers.hideView(dvpCustom)
    ViewHelpers.hideView(ivPinned)
  }

  /**
   * Moves the participant's video view into the renderer container and binds the participant to
   * the floating peer view. The floating view is then shown while the container stays hidden.
   */
  private fun showParticipantVideo(participant: Participant) {
    val videoView = participant.videoView

    (videoView.parent as? ViewGroup)?.removeView(videoView)
    clCustomRenderer.removeAllViews()
    clCustomRenderer.addView(videoView)
    videoView.h()
    dvpCustom.setParticipant(participant, true)

    ViewHelpers.hideView(clCustomRenderer)
    ViewHelpers.showView(dvpCustom)
    ViewHelpers.hideView(ivPinned)
  }

  /**
   * Same as addPluginTag but for a screen-share participant; clicking shows that participant
   * through showParticipantVideo.
   */
  private fun addScreenShareTag(participant: Participant) {
    val tag = DyteScreenShareTagTextView(context)

    tag.text = participant.name

    tag.setOnClickListener {
      showParticipantVideo(participant)
      llCustomRendererTags.children.forEach { (it as DyteTagTextView).setUnSelected() }
      tag.setSelected()
    }

    llCustomRendererTags.addView(tag)
    val marginInDp = 2
    val leftRightMarginInDp = 8
    val layoutParams = tag.layoutParams as LayoutParams
    val screenDensity = resources.displayMetrics.density
    layoutParams.setMargins(
      (leftRightMarginInDp * screenDensity).toInt(),
      (marginInDp * screenDensity).toInt(),
      (leftRightMarginInDp * screenDensity).toInt(),
      (marginInDp * screenDensity).toInt()
    )
    tag.layoutParams = layoutParams
  }

  /**
   * Styles only the empty-stage card: background colour and a corner radius resolved from the
   * theme's size THREE at this view's density, plus both text colours.
   */
  fun applyDesignTokens(designTokens: Style) {
    val drawable = GradientDrawable().also { backgroundDrawable ->
      backgroundDrawable.setColor(designTokens.colors.background.base)
      backgroundDrawable.cornerRadius = designTokens.borderRadius.resolve(
        BorderRadius.Size.THREE,
        this@DyteGridViewV2.density
      )
    }
    emptyStageView.background = drawable

    emptyStageTitleTextView.setTextColor(designTokens.colors.text.onBackground.color1)

    emptyStageMessageTextView.setTextColor(designTokens.colors.text.onBackground.color1)
  }

  fun enableFullScreen() {
    fullScreenEnabled = true
  }

  private fun updateEmptyStageVisibility() {
    ViewHelpers.hideView(emptyStageView)
  }

  /**
   * Inflates the layout and looks up all lateinit views; runs from every constructor, so these
   * fields are set before any other method can read them.
   */
  private fun initViews(context: Context) {
    inflate(context, DyteLayouts.view_grid_2, this)
    rvPeers = findViewById(ViewIds.rvPeers)
    clCustomGrid = findViewById(ViewIds.clCustomGrid)
    rvPeersHorizontal = findViewById(ViewIds.rvPeersHorizontal)
    clCustomRenderer = findViewById(ViewIds.rlCustomRenderer)
    llCustomRendererTags = findViewById(ViewIds.llScreenShareTags)

    dvpCustom = findViewById(ViewIds.dvpFloating)
    ivPinned = findViewById(ViewIds.ivPinned)

    emptyStageView = findViewById(ViewIds.linearlayout_dytegrid_empty_stage_container)
    emptyStageTitleTextView = findViewById(ViewIds.textview_dytegrid_empty_stage_title)
    emptyStageMessageTextView = findViewById(ViewIds.textview_dytegrid_empty_stage_message)
    fullScreenView = findViewById(ViewIds.ivFullScreen)
    // Runs during construction, before any caller can invoke enableFullScreen, so at this point
    // fullScreenEnabled is still false and the button branch is the one taken.
    if(fullScreenEnabled) {
      ViewHelpers.hideView(fullScreenView)
    } else {
      ViewHelpers.showView(fullScreenView)
      updateFullScreenIcon()
      // Each click flips the strip's visibility and the flag together, so the icon set by
      // updateFullScreenIcon always matches the current state.
      fullScreenView.setOnClickListener {
        if(isFullScreen) {
          ViewHelpers.showView(rvPeersHorizontal)
        } else {
          ViewHelpers.hideView(rvPeersHorizontal)
        }
        isFullScreen = !isFullScreen
        updateFullScreenIcon()
      }
    }
  }

  private fun updateFullScreenIcon() {
    fullScreenView.setImageResource(
      if(isFullScreen) DyteDrawables.exit_full_screen else DyteDrawables.fullscreen
    )
  }

  /**
   * Fills the peer strip used beside the main renderer. When includePinned is false, the pinned
   * participant is filtered out by id so it does not appear both in the main view and in the
   * strip.
   */
  private fun bindHorizontalPeers(includePinned: Boolean = true) {
    val addFullParticipant = layoutMode == "active"
    // A new adapter is created when none exists or when the grid was bound last, so the strip
    // never diffs against a list built for the other layout.
    if (rvPeersHorizontal.adapter == null || addFullParticipant) {
      rvPeersAdapter = ParticipantAdapter()
      // In portrait (VERTICAL) orientation the strip scrolls horizontally; in any other
      // orientation it scrolls vertically.
      rvPeersHorizontal.layoutManager =
        if (ViewHelpers.getOrientation(context) == VERTICAL) horizontalLayoutManager else verticalLayoutManager
      rvPeersHorizontal.adapter = rvPeersAdapter
    }
    val pinnedParticipant = meeting.getParticipantsModule().pinned
    val allParticipants = if (includePinned) {
      meeting.getParticipantsModule().distinct
    } else {
      meeting.getParticipantsModule().distinct.filter {
        it.getParticipantId() != pinnedParticipant?.getParticipantId()
      }
    }
    rvPeersAdapter.submitList(
      ArrayList(
        participantListBuilder.build(
          participants = allParticipants,
          addHighlight = true,
          addFullParticipant = addFullParticipant,
          vertical = ViewHelpers.getOrientation(context) == VERTICAL
        )
      )
    )
    // Marks the custom layout as bound, so the next bindGridPeers rebuilds its adapter.
    layoutMode = "custom"
  }

  /**
   * Shows the paged grid. reset, or a previous custom bind, forces a fresh adapter and a list
   * built with addFullParticipant set.
   */
  private fun bindGridPeers(reset: Boolean){
    ViewHelpers.showView(rvPeers)
    ViewHelpers.hideView(clCustomGrid)
    val addFullParticipant = reset || layoutMode == "custom"
    if (rvPeers.adapter == null || addFullParticipant) {
      adapter = ParticipantAdapter()
      rvPeers.layoutManager = gridLayoutManager
      rvPeers.adapter = adapter
    }

    (rvPeers.layoutManager as GridLayoutManager).spanSizeLookup =
      object : GridLayoutManager.SpanSizeLookup() {
        // The lookup reads the adapter field each time it is called, so it always follows
        // whichever adapter was most recently assigned; positions index into that adapter's
        // current list.
        override fun getSpanSize(position: Int): Int {
          return adapter.currentList[position].getSpanSize()
        }
      }

    // An empty participant list on a later page resets paging to page 0 before the list is
    // read.
    if (meeting.getParticipantsModule().distinct.isEmpty() && meeting.getParticipantsModule().stageLimit > 0) {
      meeting.getParticipantsModule().setPage(0)
    }
    val allParticipants = meeting.getParticipantsModule().distinct
    adapter.submitList(
      ArrayList(
        participantListBuilder.build(
          participants = allParticipants,
          addHighlight = false,
          addFullParticipant = addFullParticipant,
          vertical = ViewHelpers.getOrientation(context) == VERTICAL
        )
      )
    )
    layoutMode = "active"
  }

  /**
   * Shows the empty-stage card. Participants allowed by ConsentUtils get the presenter title and
   * the message; everyone else gets the viewer title only.
   */
  private fun updateEmptyStageText() {
    ViewHelpers.showView(emptyStageView)
    if (ConsentUtils.isAllowed(meeting.self)) {
      emptyStageTitleTextView.setText(DyteStrings.dytegrid_empty_stage_title_for_presenter)
      emptyStageMessageTextView.setText(DyteStrings.dytegrid_empty_stage_message)
      ViewHelpers.showView(emptyStageMessageTextView)
    } else {
      emptyStageTitleTextView.setText(DyteStrings.dytegrid_empty_stage_title_for_viewer)
      ViewHelpers.hideView(emptyStageMessageTextView)
    }
  }

  /**
   * The meeting must be attached before any refresh or detach, since meeting is lateinit and
   * reading it earlier throws UninitializedPropertyAccessException.
   */
  fun attachMeeting(meeting: MeetingClient) {
    // The meeting is stored before the first refresh, which reads it. Listeners are added after
    // that initial render, so only later events trigger refreshes.
    this.meeting = meeting
    refreshLayout(true)
    // The stored relay is registered rather than the listener itself, because onDetachedFromWindow
    // must pass the same instance back to remove it.
    meeting.addParticipantListener(participantRelay)
    meeting.addRoomListener(meetingListener)
    meeting.addPluginListener(pluginListener)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    meeting.removeParticipantListener(participantRelay)
    meeting.removeRoomListener(meetingListener)
    meeting.removePluginListener(pluginListener)
  }

  /**
   * Chooses what the stage shows on each call, hiding the pinned icon, floating peer and renderer
   * first so each branch starts from the same state.
   */
  fun refreshLayout(isFirstRender: Boolean = false) {
    val screenShareParticipants = meeting.getParticipantsModule().all
    val plugins = meeting.participants.plugins
    val pinnedParticipant = meeting.getParticipantsModule().pinned

    if(fullScreenEnabled) {
      ViewHelpers.hideView(fullScreenView)
    } else {
      ViewHelpers.showView(fullScreenView)
    }

    // The stage counts as empty only when the distinct list, the screen-share list and the plugin
    // list are all empty and nobody is pinned.
    val isStageEmpty = meeting.getParticipantsModule().distinct.isEmpty()
            && screenShareParticipants.isEmpty()
            && plugins.isEmpty()
            && pinnedParticipant == null

    // The empty-stage card is used only for webinars; other meeting types with an empty stage fall
    // through to the normal layouts.
    if (meeting.getMeetingModule().getMeetingType() == MeetingType.WEBINAR && isStageEmpty) {
      ViewHelpers.hideView(rvPeers)
      ViewHelpers.hideView(clCustomGrid)
      updateEmptyStageText()
    }
    else {
      updateEmptyStageVisibility()
      ViewHelpers.hideView(ivPinned)
      ViewHelpers.hideView(dvpCustom)
      ViewHelpers.hideView(clCustomRenderer)

      // A stage limit of 0 (the active page) selects the custom layout: a main renderer plus a peer strip. Any other
      // value uses the paged grid.
      if (meeting.getParticipantsModule().stageLimit == 0) {
        ViewHelpers.hideView(rvPeers)
        ViewHelpers.showView(clCustomGrid)
        // Branch order: screen shares only, then plugins only, then both, then a pinned
        // participant, and otherwise the grid.
        if (
          screenShareParticipants.isNotEmpty() && plugins.isEmpty()
        ) {
          // A single source is shown directly with the tag row hidden; two or more get one tag
          // each.
          if (screenShareParticipants.size == 1) {
            ViewHelpers.hideView(llCustomRendererTags)
            showParticipantVideo(screenShareParticipants.first())
          } else {
            ViewHelpers.showView(llCustomRendererTags)
            llCustomRendererTags.removeAllViews()
            screenShareParticipants.forEach { addScreenShareTag(it) }
            // Clicking the first tag both shows its source and marks it selected, so the renderer
            // is never left empty after tags are rebuilt.
            llCustomRendererTags.children.first().performClick()
          }
          if(fullScreenEnabled) {
            ViewHelpers.hideView(rvPeersHorizontal)
          } else {
            bindHorizontalPeers()
          }
        } else if (screenShareParticipants.isEmpty() && plugins.isNotEmpty()) {
          if (plugins.size == 1) {
            ViewHelpers.hideView(llCustomRendererTags)
            showPlugin(plugins.first())
          } else {
            ViewHelpers.showView(llCustomRendererTags)
            llCustomRendererTags.removeAllViews()
            plugins.forEach { addPluginTag(it) }
            llCustomRendererTags.children.first().performClick()
          }
          if(fullScreenEnabled) {
            ViewHelpers.hideView(rvPeersHorizontal)
          } else {
            bindHorizontalPeers()
          }
        } else if (screenShareParticipants.isNotEmpty() && plugins.isNotEmpty()) {
          llCustomRendererTags.removeAllViews()
          ViewHelpers.showView(llCustomRendererTags)
          // Plugin tags are added before screen-share tags, so with one plugin and two screen
          // shares the plugin is shown first.
          plugins.forEach { addPluginTag(it) }

          screenShareParticipants.forEach { addScreenShareTag(it) }

          llCustomRendererTags.children.first().performClick()
          if(fullScreenEnabled) {
            ViewHelpers.hideView(rvPeersHorizontal)
          } else {
            bindHorizontalPeers()
          }
        } else if (pinnedParticipant != null) {
          dvpCustom.setParticipant(pinnedParticipant)
          ViewHelpers.hideView(clCustomRenderer)
          ViewHelpers.showView(dvpCustom)
          ViewHelpers.showView(ivPinned)
          if(fullScreenEnabled) {
            ViewHelpers.hideView(rvPeersHorizontal)
          } else {
            bindHorizontalPeers(false)
          }
        } else {
          // With nothing to feature, the custom layout falls back to the grid even though the
          // stage limit is 0.
          bindGridPeers(isFirstRender)
        }

      } else {
        // Paged mode; isFirstRender is passed through so the first render always builds a new
        // adapter.
        bindGridPeers(isFirstRender)
      }
    }
  }
}
