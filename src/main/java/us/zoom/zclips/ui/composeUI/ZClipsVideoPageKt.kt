/*
 * Builds a video screen in Compose, with a black 16:9 area above a fixed tab layout whose selected
 * index chooses the page shown below it. The shared `tabs` list supplies the labels, in the order
 * that the `when` in ZClipsVideoPage expects. CommentsPage shows the video header, the
 * description, a see-more line and one comment element whose reply toggle lives in saveable state.
 * Two preview functions build sample VideoModel and CommentModel data and render either the full
 * page or CommentsPage alone.
 */
package us.zoom.zclips.ui.composeUI

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import us.zoom.proguard.CommentModel
import us.zoom.proguard.VideoModel
import us.zoom.videomeetings.R
import us.zoom.zclips.ZClipsCommentElementUI
import us.zoom.zclips.ZClipsMessageElementUI
import us.zoom.zclips.ui.FixedTabLayout
import us.zoom.zclips.ui.rememberFixedTabLayoutState

/**
 * Order matters here. Labels at index 0, 1 and 2 must match the branches of the `when` in
 * ZClipsVideoPage, or a tab shows another tab's page.
 */
val tabs = listOf(TabModel("Comments"), TabModel("Transcript"),
    TabModel("Engagement"))

/**
 * Body for the tab at index 2. It renders one fixed line of text.
 */
@Composable
fun EngagementPage(
    modifier: Modifier = Modifier,
    video: VideoModel = VideoModel(),
) {
    Text(text = "Engagement Page")
}

/**
 * Body for the tab at index 1. It renders one fixed line of text.
 */
@Composable
fun TranscriptPage(
    modifier: Modifier = Modifier,
    video: VideoModel = VideoModel(),
) {
    Text(text = "Transcript Page")
}

/**
 * Comments tab body. The header comes from video.icon and video.name, and the spacers set vertical
 * gaps of 14, 6 and 26 dp between the rows.
 */
@Composable
fun CommentsPage(
    modifier: Modifier = Modifier,
    video: VideoModel = VideoModel(),
    comments: CommentModel = CommentModel(),
) {
    Column(modifier = modifier) {
        ZClipsMessageElementUI(avatarUrl = video.icon, title = video.name)
        Spacer(modifier = modifier.size(14.dp))
        Text(text = video.description, color = colorResource(R.color.zm_v1_gray_2800), fontSize = 16.sp)
        Spacer(modifier = modifier.size(6.dp))
        Text(text = stringResource(R.string.zm_sip_see_more_61381), fontSize = 14.sp, color = colorResource(R.color.zm_v1_blue_E400))
        Spacer(modifier = modifier.size(26.dp))

        // rememberSaveable keeps this flag across recomposition and activity recreation, so the
        // reply state survives a rotation. It starts false.
        var showReplies by rememberSaveable {
            mutableStateOf(false)
        }
        // hasReplies receives the toggle flag, not a count taken from comments. Each clickReplies
        // call flips the flag, so a second click restores the first state.
        ZClipsCommentElementUI(
            comments = comments,
            hasReplies = showReplies,
            clickReplies = {
                showReplies = !showReplies
            }
        )
    }
}

@Composable
fun ZClipsVideoPage(
    modifier: Modifier = Modifier,
    video: VideoModel = VideoModel(),
    comments: CommentModel = CommentModel(),
) {
    // Only this outer column uses the caller's modifier, and its white background spans the whole
    // page. The children build fresh Modifier chains.
    Column(modifier.background(color = Color.White)) {
        // Height is derived from the width at 16:9, so a 360 dp wide screen gives a 202.5 dp tall
        // black area.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .background(color = Color.Black)
        )
        Spacer(modifier = Modifier.size(24.dp))
        // Starts at index 0. Reading selectedIndex inside the content lambda decides which page is
        // composed.
        var tabState = rememberFixedTabLayoutState(0)
        // The 24 dp horizontal padding applies to the tab layout and to the content passed to it.
        FixedTabLayout(Modifier.padding(horizontal = 24.dp), tabs, tabState) {
            Column(modifier = Modifier.fillMaxSize()) {
                Spacer(modifier = Modifier.size(24.dp))
                // Only CommentsPage receives the caller's data, while the other two pages get
                // default models. Any index outside 0..2 composes no page and leaves just the
                // spacer.
                when(tabState.selectedIndex){
                    0 -> CommentsPage(video = video, comments = comments)
                    1 -> TranscriptPage()
                    2 -> EngagementPage()
                }
            }
        }
    }
}

@Composable
fun PreviewZClipsVideo() {
    // Sample video with an empty icon string, passed on as the header avatarUrl.
    val video = VideoModel(name = "Robin Hale's video recording",
        description = "Robin Hale",
        icon = "")
    // One clock read serves both comments. The top comment is 234567890 ms earlier than every
    // reply, so it always sorts as older.
    val currentTime = System.currentTimeMillis()
    // One reply instance is shown several times in the preview list
    val reply = CommentModel(
        id = "Steve Rogers Reply",
        time = currentTime,
        name = "Steve Rogers",
        avatarPath = "/sdcard/captain_america.JPG",
        text = "I’m not looking for forgiveness, and I’m way past asking permission. Earth just lost her best defender, so we’re here to fight. And if you want to stand in our way, we’ll fight you too.",)
    // Full-page preview, with its reply list holding eight references to the single reply object.
    ZClipsVideoPage(video = video,
        comments = CommentModel(
            id = "Steve Rogers",
            time = currentTime - 234567890,
            name = "Steve Rogers",
            avatarPath = "/sdcard/captain_america.JPG",
            text = "Compromise where you can. Where you can’t, don’t. Even if everyone is telling you that something wrong is something right. Even if the whole world is telling you to move, it is your duty to plant yourself like a tree, look them in the eye, and say, 'No, you move.'",
            replies = listOf(reply, reply, reply, reply, reply, reply, reply, reply)
        ))
}

/**
 * Same sample data as PreviewZClipsVideo, but it renders CommentsPage on its own, with no video
 * area or tabs.
 */
@Composable
fun PreviewCommentsPage() {
    val video = VideoModel(name = "Robin Hale's video recording",
        description = "Robin Hale",
        icon = "")
    val currentTime = System.currentTimeMillis()
    // One reply instance is shown several times in the preview list
    val reply = CommentModel(
        id = "Steve Rogers Reply",
        time = currentTime,
        name = "Steve Rogers",
        avatarPath = "/sdcard/captain_america.JPG",
        text = "I’m not looking for forgiveness, and I’m way past asking permission. Earth just lost her best defender, so we’re here to fight. And if you want to stand in our way, we’ll fight you too.",)
    CommentsPage(video = video,
        comments = CommentModel(
            id = "Steve Rogers",
            time = currentTime - 234567890,
            name = "Steve Rogers",
            avatarPath = "/sdcard/captain_america.JPG",
            text = "Compromise where you can. Where you can’t, don’t. Even if everyone is telling you that something wrong is something right. Even if the whole world is telling you to move, it is your duty to plant yourself like a tree, look them in the eye, and say, 'No, you move.'",
            replies = listOf(reply, reply, reply, reply, reply, reply, reply, reply)
        )
    )
}
