/*
 * Sealed hierarchy of UI states the controllers can report: connection lifecycle stages, failures,
 * tab changes, participant and plugin updates, screen shares and counts. Singleton objects carry
 * no data, while the classes carry the value their state needs.
 */
package controllers

import participants.Participant
import participants.TabType
import waitlist.WaitlistPlugin

sealed class UiState {
    class TabChanged(val id: String, val tabType: TabType) : UiState()
    object Connecting : UiState()
    object Connected : UiState()
    object Disconnecting : UiState()
    object Disconnected : UiState()
    object Reconnecting : UiState()
    object Reconnected : UiState()
    object Joined : UiState()
    class Failed(val exception: Exception) : UiState()
    object Left : UiState()
    class ErrorState(val exception: Exception) : UiState()
    object Loading : UiState()
    /**
     * The participant is private, so receivers can match this state but cannot read who joined.
     */
    class ParticipantJoined(private val participant: Participant) : UiState()
    object Ready : UiState()
    object Stopped : UiState()
    /**
     * The enabled flag defaults to false and is private, so only state is readable.
     */
    class StateChanged(val state: String, private val enabled: Boolean = false) : UiState()
    object Empty : UiState()
    class PluginsActive(val activePlugins: List<WaitlistPlugin>) : UiState()
    class ScreenSharing(val screenShares: List<Participant>) : UiState()
    class Count(val count: Int) : UiState()
}
