package com.belrozo.videobox.billing

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The billing screens' theme, light or dark as the system is; the primary button is the brand blue. */
@Composable
fun ZMAppTheme(content: @Composable () -> Unit) {
    val blue = Color(0xFF0E72ED)
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme(primaryContainer = blue)
        else lightColorScheme(primaryContainer = blue),
        content = content
    )
}
