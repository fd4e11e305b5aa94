package us.zoom.zclips

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The measures of a message avatar and its name: Normal for a clip's owner, Small in comments. */
class MessageAvatarSize(size: Size) {

    enum class Size { Normal, Small }

    val size: Dp = if (size == Size.Normal) 40.dp else 24.dp
    val cornerRadius: Dp = if (size == Size.Normal) 20.dp else 12.dp
    val spacing: Dp = if (size == Size.Normal) 12.dp else 8.dp
    val textSize: TextUnit = if (size == Size.Normal) 16.sp else 13.sp
}
