package us.zoom.feature.videoeffects.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import us.zoom.feature.videoeffects.ZmAvatarEngine
import us.zoom.feature.videoeffects.ui.avatar.AvatarAction
import us.zoom.feature.videoeffects.ui.avatar.Zm3DAvatarViewModel
import us.zoom.feature.videoeffects.ui.avatar.Zm3DAvaterActionState
import us.zoom.proguard.AvatarCallbackDataSource
import us.zoom.proguard.AvatarEmitter
import us.zoom.proguard.AvatarUiState
import us.zoom.proguard.AvatarUseCase
import us.zoom.proguard.CusAvatarUseCase
import us.zoom.videomeetings.R
import us.zoom.zclips.ZClipsTheme

/**
 * The video-effects screen that the clip recorder's effects button opens: the 3D avatars, the one on
 * marked; a tap puts a preset on and opens the action sheet of the user's own avatar.
 */
class ZmVideoEffectsActivity : ComponentActivity() {

    private val viewModel: Zm3DAvatarViewModel by viewModels {
        val engine = ZmAvatarEngine.get(this)
        Zm3DAvatarViewModel.ViewModelFactory(
            AvatarCallbackDataSource(engine), AvatarUseCase(engine), CusAvatarUseCase(engine), AvatarEmitter(engine)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ZClipsTheme {
                Surface(modifier = Modifier.fillMaxSize()) { AvatarList() }
            }
        }
    }

    @Composable
    private fun AvatarList() {
        val useCase = viewModel.avatarUseCase
        var items by remember { mutableStateOf(useCase.items) }
        var applied by remember { mutableStateOf(useCase.appliedItem) }
        var sheet by remember { mutableStateOf<Zm3DAvaterActionState?>(null) }
        LaunchedEffect(Unit) {
            viewModel.uiState.collect {
                if (it.needRefreshUI) {
                    useCase.reloadAvatarItems()
                    items = useCase.items
                    applied = useCase.appliedItem
                }
                if (it.showAvatarActions) sheet = it.actionState
                if (it == AvatarUiState()) sheet = null
            }
        }
        Column(modifier = Modifier.padding(16.dp)) {
            Text(stringResource(R.string.zm_title_setting_vb_and_effects_327545), style = MaterialTheme.typography.titleLarge)
            items.forEach { item ->
                Row(modifier = Modifier.fillMaxWidth().clickable {
                    if (!viewModel.showAvatarActions(item)) viewModel.applyAvatar(item)
                }.padding(vertical = 12.dp)) {
                    Text(if (item == applied) "${item.name} ✓" else item.name)
                }
            }
        }
        sheet?.let { state ->
            Dialog(onDismissRequest = state.onCancel) {
                Surface(shape = MaterialTheme.shapes.medium) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(state.targetItem?.name.orEmpty(), style = MaterialTheme.typography.titleMedium)
                        state.actions.forEach { action ->
                            TextButton(onClick = { state.targetItem?.let(action.onClick) }) {
                                Text(stringResource(when (action) {
                                    is AvatarAction.Apply -> R.string.zm_btn_apply
                                    is AvatarAction.Delete -> R.string.zm_btn_delete
                                    is AvatarAction.Remove -> R.string.zm_btn_remove
                                }))
                            }
                        }
                        TextButton(onClick = state.onCancel) { Text(stringResource(R.string.zm_btn_cancel)) }
                    }
                }
            }
        }
    }
}
