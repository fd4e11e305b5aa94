package us.zoom.zclips.ui.composeUI

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.ComposeTree
import us.zoom.proguard.CommentModel
import us.zoom.proguard.TimeFormatter
import us.zoom.proguard.VideoModel

/** The clip's video page: nothing in the app hosts it but its previews, so the test composes it as a host would. */
@RunWith(RobolectricTestRunner::class)
class ZClipsVideoPageTest {

    private val posted = System.currentTimeMillis() - 3 * 24 * 3600 * 1000L
    private val comment = CommentModel(
        id = "c1", time = posted, name = "Ravi", text = "Clear walkthrough, thanks!",
        replies = listOf(
            CommentModel(id = "r1", time = posted + 60000, name = "Asha", text = "Glad it helped"),
            CommentModel(id = "r2", time = posted + 120000, name = "Meena", text = "Same question as Ravi"),
        )
    )

    @After
    fun closeScreens() = ComposeTree.closeAll()

    @Test
    fun showsTheClipWithItsCommentsRepliesAndTabs() {
        val page = ComposeTree.launch(ComponentActivity::class.java)
        page.setContent {
            ZClipsVideoPage(video = VideoModel("Quadratic equations", "Asha solves three of them", ""), comments = comment)
        }
        val texts = ComposeTree.texts(page)
        assertTrue(texts.toString(), texts.containsAll(listOf("Quadratic equations", "Asha solves three of them", "See more",
            "Comments", "Transcript", "Engagement", "Ravi", "Clear walkthrough, thanks!", TimeFormatter.format(page, posted))))
        assertFalse("Glad it helped" in texts)

        // a reply's own ellipsis does not fold the thread; the comment's does
        ComposeTree.click(page, "ellipsis")
        assertTrue(ComposeTree.texts(page).containsAll(listOf("Glad it helped", "Meena", "Same question as Ravi")))
        ComposeTree.click(page, "ellipsis", 1)
        assertTrue("Glad it helped" in ComposeTree.texts(page))
        ComposeTree.click(page, "ellipsis")
        assertFalse("Glad it helped" in ComposeTree.texts(page))

        ComposeTree.click(page, "Transcript")
        assertTrue("Transcript Page" in ComposeTree.texts(page) && "Ravi" !in ComposeTree.texts(page))
        ComposeTree.click(page, "Engagement")
        assertTrue("Engagement Page" in ComposeTree.texts(page))
    }
}
