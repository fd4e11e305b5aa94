package us.zoom.zclips

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The clip recorder's dark theme: light content on the black camera surface. */
@Composable
fun ZClipsTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(primary = Color(0xFF0E72ED), onSurface = Color.White),
        content = content
    )
}

fun bottomButtonHeight(): Dp = 48.dp

fun toolbarButtonSize(): Dp = 44.dp

fun toolbarIconSize(): Dp = 24.dp
