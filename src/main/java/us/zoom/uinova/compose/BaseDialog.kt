package us.zoom.uinova.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * A modal dialog with a title, a message, a confirm button and an optional dismiss button, side by side
 * or stacked (confirm first).
 */
@Composable
fun BaseDialog(
    onDismissRequest: () -> Unit,
    confirmButtonText: String,
    dismissButtonText: String? = null,
    onConfirm: () -> Unit,
    onDismiss: (() -> Unit)? = null,
    title: String,
    message: String,
    isVerticalButtons: Boolean = false,
    properties: DialogProperties = DialogProperties(),
) {
    Dialog(onDismissRequest = onDismissRequest, properties = properties) {
        Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surface) {
            Column(modifier = Modifier.padding(24.dp)) {
                Text(text = title, style = MaterialTheme.typography.titleMedium)
                Text(text = message, modifier = Modifier.padding(top = 12.dp, bottom = 16.dp),
                    style = MaterialTheme.typography.bodyMedium)
                val buttons = @Composable {
                    TextButton(onClick = onConfirm) { Text(confirmButtonText) }
                    if (dismissButtonText != null) {
                        TextButton(onClick = { onDismiss?.invoke() }) { Text(dismissButtonText) }
                    }
                }
                if (isVerticalButtons) {
                    Column(modifier = Modifier.fillMaxWidth()) { buttons() }
                } else {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) { buttons() }
                }
            }
        }
    }
}
