/*
 * Bridges avatar download and element callbacks to the avatar screen. On creation the view model
 * registers itself with the callback source and the emitter. It then turns each callback or user
 * action into a single AvatarUiState pushed through a shared flow. Changes to the avatar list go
 * through AvatarUseCase, and deleting a custom avatar goes through CusAvatarUseCase. After each
 * change a refresh state is emitted so the UI redraws. Actions for custom avatars are packaged as
 * an action state whose callbacks run the operation and then dismiss the actions.
 */
package us.zoom.feature.videoeffects.ui.avatar

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import us.zoom.core.helper.ZMLog
import us.zoom.proguard.AvatarCallbackDataSource
import us.zoom.proguard.AvatarDownloadListener
import us.zoom.proguard.AvatarElementListener
import us.zoom.proguard.AvatarEmitter
import us.zoom.proguard.AvatarItem
import us.zoom.proguard.AvatarUiState
import us.zoom.proguard.AvatarUseCase
import us.zoom.proguard.CusAvatarUseCase

class Zm3DAvatarViewModel(
    val callbackDataSource: AvatarCallbackDataSource,
    val avatarUseCase: AvatarUseCase,
    val cusAvatarUseCase: CusAvatarUseCase,
    val emitter: AvatarEmitter,
) : ViewModel(), AvatarDownloadListener, AvatarElementListener {

    companion object {
        private const val TAG = "Zm3DAvatarViewModel"
    }

    /**
     * The flow has no replay or buffer, so emit waits for current collectors and a state emitted
     * while nothing collects is lost; each state acts as a one-off event, not a stored screen
     * state.
     */
    private val _uiState =
        MutableSharedFlow<AvatarUiState>()
    val uiState: SharedFlow<AvatarUiState> = _uiState

    /**
     * This registration is paired with unregistration in onCleared, so the instance does not stay
     * registered after it is cleared.
     */
    init {
        callbackDataSource.registerListener(this)
        emitter.registerListener(this)
    }

    private fun refreshUI() {
        // Each emission runs in its own coroutine, so listener callbacks and UI calls return
        // without waiting for a collector.
        viewModelScope.launch {
            _uiState.emit(
                AvatarUiState(
                    needRefreshUI = true,
                ),
            )
        }
    }

    /**
     * Sends two states from separate coroutines: one hiding the actions and one, launched after it
     * by refreshUI, asking for a redraw.
     */
    fun dismissAvatarActions() {
        viewModelScope.launch {
            _uiState.emit(
                AvatarUiState(
                    showAvatarActions = false,
                ),
            )
        }

        refreshUI()
    }

    override fun onAvatarItemChanged(item: AvatarItem) {
        refreshUI()
    }

    override fun launchCreateAvatarUI(item: AvatarItem?) {
        ZMLog.d(TAG, "launchCreateAvatarUI(), item=$item")
        viewModelScope.launch {
            // Without an item only the create flag is sent; with an item, its gender and avatar
            // type are sent as well.
            if (item == null) {
                _uiState.emit(
                    AvatarUiState(
                        needCreateAvatar = true,
                    ),
                )
            } else {
                _uiState.emit(
                    AvatarUiState(
                        needCreateAvatar = true,
                        gender = item.gender,
                        avatarType = item.avatarType,
                    ),
                )
            }
        }
    }

    override fun onAvatarItemUpdated(item: AvatarItem) {
        refreshUI()
    }

    fun deleteCustomAvatar(item: AvatarItem): Boolean {
        // The list is reloaded and the UI refreshed whether or not the delete succeeded; only the
        // delete result is returned.
        val rst = cusAvatarUseCase.deleteAvatar(item)
        avatarUseCase.reloadAvatarItems()
        refreshUI()
        return rst
    }

    fun applyAvatar(item: AvatarItem): Boolean {
        return avatarUseCase.applyAvatar(item)
    }

    fun removeAvatar(item: AvatarItem): Boolean {
        return avatarUseCase.removeAvatar(item)
    }

    fun showAvatarActions(item: AvatarItem): Boolean {
        // Only custom avatars get actions; for any other item false is returned and nothing is
        // emitted.
        if (!item.isCustomAvatar) {
            return false
        }

        val actions = mutableListOf<AvatarAction>()

        // Each action receives the target item as it, runs its operation and then dismisses;
        // Delete is offered only when the use case allows deletion.
        actions.add(
            AvatarAction.Apply {
                applyAvatar(it)
                dismissAvatarActions()
            },
        )

        if (avatarUseCase.canDeleteAvatar()) {
            actions.add(
                AvatarAction.Delete {
                    deleteCustomAvatar(it)
                    dismissAvatarActions()
                },
            )
        }

        actions.add(
            AvatarAction.Remove {
                removeAvatar(it)
                dismissAvatarActions()
            },
        )

        if (actions.isNotEmpty()) {
            viewModelScope.launch {
                _uiState.emit(
                    AvatarUiState(
                        showAvatarActions = true,
                        actionState = Zm3DAvaterActionState(
                            targetItem = item,
                            actions = actions,
                            onCancel = {
                                dismissAvatarActions()
                            }
                        )
                    ),
                )
            }
        }
        // True means the actions state was launched, not that a collector has shown it yet.
        return true
    }

    override fun onCleared() {
        callbackDataSource.unregisterListener(this)
        emitter.unregisterListener(this)
        super.onCleared()
    }

    override fun onCustom3DAvatarAllElementsInAvatarDownloaded(
        result: Boolean,
        type: Int,
        category: Int
    ) {
        ZMLog.d(
            TAG,
            "onCustom3DAvatarAllElementsInDefaultComponentDownloaded() called, result=$result, type=$type, index=$category",
        )

        // The use case is told only on success, but the UI is refreshed either way, so a failed
        // download also causes a redraw.
        if (result) {
            avatarUseCase.onAvatarElementsDownloaded(type, category)
        }
        refreshUI()
    }

    override fun onCustom3DAvatarAllElementsInDefaultComponentDownloaded(result: Boolean) {
        ZMLog.d(
            TAG,
            "onCustom3DAvatarAllElementsInDefaultComponentDownloaded() called, result=$result",
        )

        // Success reloads the list through onDefaultComponentReady; failure only redraws.
        if (result) {
            onDefaultComponentReady()
        }
        refreshUI()
    }

    /** With the default component on the device, custom avatars can be edited and deleted: the list shows that. */
    private fun onDefaultComponentReady() {
        avatarUseCase.reloadAvatarItems()
    }

    override fun onFaceMakeupDataDownloaded(
        result: Boolean,
        type: Int,
        category: Int,
        subType: Int
    ) {
        // Only category 5 is handled here
        if (subType != 5) {
            // Any other subType leaves here without logging, notifying the use case or refreshing.
            return
        }

        ZMLog.d(
            TAG,
            "onFaceMakeupDataDownloaded() called with: result = [$result], type = [$type], index = [$category], category = [$subType]"
        )
        if (result) {
            avatarUseCase.onAvatarElementsDownloaded(type, category)
        }

        refreshUI()
    }


    class ViewModelFactory(
        val callbackDataSource: AvatarCallbackDataSource,
        val avatarUseCase: AvatarUseCase,
        val cusAvatarUseCase: CusAvatarUseCase,
        val emitter: AvatarEmitter,
    ) : ViewModelProvider.Factory {
        /**
         * The requested class is not consulted: every call builds a new Zm3DAvatarViewModel from
         * the four dependencies and casts it to T.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return Zm3DAvatarViewModel(
                callbackDataSource,
                avatarUseCase,
                cusAvatarUseCase,
                emitter
            ) as T
        }
    }
}
