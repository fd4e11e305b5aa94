package us.zoom.feature.videoeffects.ui

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import support.ComposeTree
import us.zoom.feature.videoeffects.ZmAvatarEngine
import us.zoom.feature.videoeffects.ui.avatar.AvatarAction
import us.zoom.feature.videoeffects.ui.avatar.Zm3DAvatarViewModel
import us.zoom.proguard.AvatarCallbackDataSource
import us.zoom.proguard.AvatarEmitter
import us.zoom.proguard.AvatarUiState
import us.zoom.proguard.AvatarUseCase
import us.zoom.proguard.CusAvatarUseCase

/** The video-effects screen the recorder opens, with the 3D avatars and their view model. */
@RunWith(RobolectricTestRunner::class)
class ZmVideoEffectsActivityTest {

    @After
    fun closeScreens() = ComposeTree.closeAll()

    @Test
    fun customAvatarsAreAppliedRemovedAndDeletedThroughTheirActionSheet() {
        val screen = ComposeTree.launch(ZmVideoEffectsActivity::class.java)
        assertTrue(ComposeTree.texts(screen).containsAll(listOf("Panda", "Robot", "Asha", "Ravi")))

        ComposeTree.click(screen, "Panda")
        assertTrue("Panda ✓" in ComposeTree.texts(screen))

        ComposeTree.click(screen, "Asha")
        assertTrue(ComposeTree.texts(screen).containsAll(listOf("Apply", "Delete", "Remove", "Cancel")))
        ComposeTree.click(screen, "Apply")
        ComposeTree.settle()
        assertTrue(ComposeTree.texts(screen).containsAll(listOf("Asha ✓", "Panda")))
        assertFalse("Apply" in ComposeTree.texts(screen))

        ComposeTree.click(screen, "Asha ✓")
        ComposeTree.click(screen, "Remove")
        assertTrue("Asha" in ComposeTree.texts(screen))

        ComposeTree.click(screen, "Ravi")
        ComposeTree.click(screen, "Delete")
        assertEquals(listOf("Background and effects", "Panda", "Robot", "Asha"), ComposeTree.texts(screen))
    }

    private val engine = ZmAvatarEngine.get(RuntimeEnvironment.getApplication())
    private val useCase = AvatarUseCase(engine)
    private val store = ViewModelStore()
    private val model = ViewModelProvider(store, Zm3DAvatarViewModel.ViewModelFactory(
        AvatarCallbackDataSource(engine), useCase, CusAvatarUseCase(engine), AvatarEmitter(engine)))[Zm3DAvatarViewModel::class.java]
    private val events = mutableListOf<AvatarUiState>().also { list ->
        CoroutineScope(Dispatchers.Main.immediate).launch { model.uiState.collect { list += it } }
    }
    private val asha = engine.avatars().single { it.name == "Asha" }
    private val ravi = engine.avatars().single { it.name == "Ravi" }

    private fun actions() = events.last { it.showAvatarActions }.actionState!!.actions.map { it.javaClass.simpleName }

    @Test
    fun deletingWaitsForTheDefaultComponentAndPresetsHaveNoSheet() {
        assertTrue(model.showAvatarActions(asha))
        assertEquals(listOf("Apply", "Remove"), actions())
        assertFalse(model.showAvatarActions(engine.avatars().first()))

        ComposeTree.settle()
        model.showAvatarActions(asha)
        assertEquals(listOf("Apply", "Delete", "Remove"), actions())
        events.last { it.showAvatarActions }.actionState!!.onCancel()
        assertEquals(AvatarUiState(needRefreshUI = true), events.last())
    }

    @Test
    fun anAvatarWhoseElementsFailToDownloadStaysOff() {
        assertFalse(model.applyAvatar(ravi))
        ComposeTree.settle()
        assertNull(useCase.appliedItem)
        assertTrue(events.last().needRefreshUI)

        assertFalse(model.applyAvatar(asha))
        ComposeTree.settle()
        assertEquals(asha, useCase.appliedItem)
        assertTrue(model.removeAvatar(asha))
        assertFalse(model.removeAvatar(asha))
    }

    @Test
    fun theCreateScreenIsAskedForWithTheAvatarsTemplate() {
        model.launchCreateAvatarUI(asha)
        assertEquals(AvatarUiState(needCreateAvatar = true, gender = 1, avatarType = 2), events.last())
        model.launchCreateAvatarUI(null)
        assertEquals(AvatarUiState(needCreateAvatar = true), events.last())
    }

    @Test
    fun aClearedModelHearsTheEngineNoMore() {
        store.clear()
        events.clear()
        engine.apply(engine.avatars().first())
        ComposeTree.settle()
        assertTrue(events.isEmpty())
    }
}
