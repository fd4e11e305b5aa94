/*
 * Draws a clip's comment thread with Jetpack Compose. MessageEntity builds each comment from a
 * header row, with MessageAvatar on the left and MessageActionLabel on the right, then a rounded
 * text bubble and, when asked, a column of replies set off by a vertical divider. Link and
 * ellipsis taps travel upward as the id of the comment they belong to, so the caller decides what
 * each id means. ZClipsMessageElementUI and ZClipsCommentElementUI wrap these for callers, and the
 * Preview functions feed sample data to the IDE preview.
 */
package us.zoom.zclips

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import us.zoom.proguard.CommentModel
import us.zoom.proguard.AvatarBitmapLoader
import us.zoom.proguard.TimeFormatter
import us.zoom.videomeetings.R

/**
 * Shows a comment's timestamp and two 14dp tappable icons in one row. The default time is read at
 * each call that omits it, so a label built without a time shows the moment it was first composed.
 */
@Composable
fun MessageActionLabel(
    modifier: Modifier = Modifier,
    time: Long = System.currentTimeMillis(),
    onLinkClick: () -> Unit = {},
    onEllipsisClick: () -> Unit = {}
) {
    Row(
        modifier = modifier.semantics {
            testTag = "MessageActionLabel"
        },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val context = LocalContext.current
        // Keyed on time alone, so the text is formatted once per distinct timestamp and reused
        // across recompositions. A text that depends on the current clock would not refresh until
        // time itself changes.
        val timeText = remember(time) {
            TimeFormatter.format(context, time)
        }
        Text(
            text = timeText,
            fontSize = 11.sp
        )
        Spacer(modifier = Modifier.width(10.dp))
        Image(
            painter = painterResource(id = R.drawable.zm_clips_icon_link),
            contentDescription = "link",
            modifier = Modifier
                .size(14.dp)
                .clickable { onLinkClick() }
        )
        Spacer(modifier = Modifier.width(10.dp))
        Image(
            painter = painterResource(id = R.drawable.zm_clips_icon_ellipsis),
            contentDescription = "ellipsis",
            modifier = Modifier
                .size(14.dp)
                .clickable { onEllipsisClick() }
        )
    }
}

/**
 * Shows a picture cropped to a rounded square beside a name. Size, corner radius, gap and text
 * size all come from the one MessageAvatarSize built for the chosen variant.
 */
@Composable
fun MessageAvatar(
    modifier: Modifier = Modifier,
    avatarPath: String = "",
    errorAvatar: Int = R.drawable.zm_h323_avatar,
    name: String = "Unknown",
    size: MessageAvatarSize.Size = MessageAvatarSize.Size.Normal
) {
    Row(
        modifier = modifier.semantics(mergeDescendants = true) {
            testTag = "MessageAvatar"
            contentDescription = name
        },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Decoding runs during composition but only again when avatarPath changes. A null result
        // switches the painter to the errorAvatar resource, so a missing or undecodable file still
        // shows a picture.
        val bitmap = remember(avatarPath) { AvatarBitmapLoader.decode(avatarPath) }
        val sizeInfo = remember(size) { MessageAvatarSize(size) }
        Image(
            painter = bitmap?.let {
                BitmapPainter(it.asImageBitmap())
            } ?: painterResource(id = errorAvatar),
            contentDescription = "",
            modifier = Modifier
                .size(sizeInfo.size)
                .align(Alignment.CenterVertically)
                .clip(shape = RoundedCornerShape(sizeInfo.cornerRadius)),
            contentScale = ContentScale.Crop
        )
        Spacer(modifier = Modifier.width(sizeInfo.spacing))
        Text(
            text = name,
            fontSize = sizeInfo.textSize
        )
    }
}

/**
 * Renders one comment and, when showReplies is set and the comment has replies, its replies below
 * it. Each icon tap reports the id of the comment whose row was tapped, never the parent's, so a
 * caller can tell a reply's tap from the top comment's.
 */
@Composable
fun MessageEntity(
    modifier: Modifier = Modifier,
    message: CommentModel = CommentModel(),
    showReplies: Boolean = false,
    onLinkClick: (String) -> Unit = {},
    onEllipsisClick: (String) -> Unit = {}
) {
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .semantics {
                testTag = "MessageEntity"
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            MessageAvatar(
                avatarPath = message.avatarPath,
                name = message.name,
                size = MessageAvatarSize.Size.Small
            )
            // The action label's callbacks take no argument, so message.id is captured here to
            // give the caller the comment's identity.
            MessageActionLabel(
                time = message.time,
                onLinkClick = { onLinkClick(message.id) },
                onEllipsisClick = { onEllipsisClick(message.id) }
            )
        }
        Spacer(modifier = Modifier.height(6.dp))
        androidx.compose.material3.Surface(
            shape = RoundedCornerShape(8.dp),
            color = colorResource(id = R.color.zm_v1_white_1000)
        ) {
            Text(
                text = message.text,
                modifier = Modifier.padding(10.dp),
                fontSize = 12.sp
            )
        }
        // Both checks are needed: an empty reply list draws neither the 16dp gap nor the divider,
        // even when showReplies is true.
        if (showReplies && message.replies.isNotEmpty()) {
            Spacer(modifier = Modifier.height(16.dp))
            Row(
                modifier = Modifier.height(IntrinsicSize.Min),
            ) {
                androidx.compose.material3.Divider(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(2.dp),
                    color = colorResource(id = R.color.zm_v1_gray_400)
                )
                Spacer(modifier = Modifier.width(12.5.dp))
                Column (
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start,
                ) {
                    message.replies.forEachIndexed { index, reply ->
                        key(reply.id) {
                            // Replies are drawn with showReplies set to false, so nesting stops at
                            // one level even if a reply carries replies of its own.
                            MessageEntity(
                                message = reply,
                                showReplies = false,
                                onLinkClick = { onLinkClick(reply.id) },
                                onEllipsisClick = { onEllipsisClick(reply.id) }
                            )
                        }
                        // Adds a gap only between neighbours, not after the last reply. Eight
                        // replies give seven 16dp spacers.
                        if (index < message.replies.size - 1) {
                            Spacer(modifier = Modifier.height(16.dp))
                        }
                    }
                }
            }
        }
    }
}

@Preview
@Composable
fun PreviewMessageActionLabel() {
    val context = LocalContext.current
    MessageActionLabel(
        modifier = Modifier.padding(8.dp),
        onLinkClick = { },
        onEllipsisClick = { }
    )
}

@Preview
@Composable
fun PreviewMessageAvatar() {
    Column (
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        MessageAvatar(
            modifier = Modifier.padding(8.dp),
            avatarPath = "/sdcard/captain_america.JPG",
            size = MessageAvatarSize.Size.Normal
        )
        MessageAvatar(
            modifier = Modifier.padding(8.dp),
            avatarPath = "/sdcard/captain_america.JPG",
            size = MessageAvatarSize.Size.Small
        )
    }
}

@Preview
@Composable
fun PreviewMessageEntity() {
    val context = LocalContext.current
    val time = System.currentTimeMillis()
    val pj = CommentModel(
        id = "Steve Rogers Reply",
        time = time,
        name = "Steve Rogers",
        avatarPath = "/sdcard/captain_america.JPG",
        text = "I’m not looking for forgiveness, and I’m way past asking permission. Earth just lost her best defender, so we’re here to fight. And if you want to stand in our way, we’ll fight you too."
    )
    val message = CommentModel(
        id = "Steve Rogers",
        time = time - 234567890,
        name = "Steve Rogers",
        avatarPath = "/sdcard/captain_america.JPG",
        text = "Compromise where you can. Where you can’t, don’t. Even if everyone is telling you that something wrong is something right. Even if the whole world is telling you to move, it is your duty to plant yourself like a tree, look them in the eye, and say, 'No, you move.'",
        replies =  listOf(pj, pj, pj, pj, pj, pj, pj, pj)
    )
    // rememberSaveable keeps the toggle across configuration changes, so the preview can check
    // that the ellipsis shows and hides the replies.
    var showReplies by rememberSaveable {
        mutableStateOf(true)
    }
    MessageEntity(
        modifier = Modifier.padding(8.dp),
        message = message,
        showReplies = showReplies,
        onLinkClick = { },
        onEllipsisClick = {
            if (it == message.id) {
                showReplies = !showReplies
            }
        }
    )
}

/** The head of a clip's comments: its owner's avatar and the clip's title. */
@Composable
fun ZClipsMessageElementUI(avatarUrl: String, title: String) {
    // The title is passed as the avatar's name, so it is the text beside the picture and also what
    // screen readers announce.
    MessageAvatar(avatarPath = avatarUrl, name = title, size = MessageAvatarSize.Size.Normal)
}

/** A comment with its replies; the ellipsis of the comment itself shows or hides them. */
@Composable
fun ZClipsCommentElementUI(comments: CommentModel, hasReplies: Boolean, clickReplies: () -> Unit) {
    MessageEntity(
        message = comments,
        showReplies = hasReplies,
        onEllipsisClick = { if (it == comments.id) clickReplies() }
    )
}
