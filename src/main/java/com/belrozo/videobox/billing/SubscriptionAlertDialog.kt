/*
 * Shows a modal confirmation dialog with a title, a message and two stacked full-width buttons,
 * and reports the user's choice through caller-supplied callbacks. Visibility belongs to the
 * caller, who passes a flag setter as setShowDialog. A press outside the dialog or on back reports
 * true. Only the lower button reports false, and it also finishes the supplied activity. The two
 * preview functions render the same sample dialog in the default and night UI modes.
 */
package com.belrozo.videobox.billing

import android.content.res.Configuration
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import us.zoom.videomeetings.R

/**
 * Renders nothing about visibility itself: the caller must stop composing this function when its
 * flag is false. The activity may be null, as in the previews, and then the lower button skips
 * finishing it.
 */
@Composable
fun ZmCustomDialog(
    activity: ComponentActivity?, title: String, message: String, okButton: String,
    cancelButton: String = "", onDismissClicked: () -> Unit,
    onOkClicked: () -> Unit,
    setShowDialog: (Boolean) -> Unit,
    ) {

    // Back presses and outside taps send true, so the caller's flag stays set and the dialog
    // remains on screen. The upper button never touches the flag, so the lower button is the only
    // path here that clears it.
    Dialog(onDismissRequest = { setShowDialog(true) } ) {
        ZMAppTheme(
        ) {
            /**
            Dialog():
            creates a render space for the custom Dialog and places it inside a Popup -
            A Popup is always displayed above the rest of the content.
            It also handles the back button event as a proxy for a simple press outside its bounds.
             */

            Surface(
                shape = RoundedCornerShape(
                    dimensionResource(id = R.dimen.zm_margin_medium)
                ),
                color = MaterialTheme.colorScheme.background
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // The children align to the start, so a single-line Text sits at the left
                    // edge. TextAlign.Center only takes effect once a text wraps and fills the
                    // width.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(dimensionResource(id = R.dimen.zm_margin_large)),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = title,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.titleLarge,
                        )
                        // Vertical rhythm from the resources: a large gap after the title, a 32dp
                        // gap before the buttons, a large gap between the buttons and a medium gap
                        // at the bottom.
                        Spacer(modifier = Modifier.height(dimensionResource(id = R.dimen.zm_margin_large)))
                        // An explicit fontSize wins over the size in the style, so the message is
                        // 16sp whatever bodySmall specifies.
                        Text(
                            text = message,
                            fontSize = 16.sp,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(modifier = Modifier.height(dimensionResource(id = R.dimen.zm_margin_32dp)))
                        // Passing buttonColors to a TextButton gives it a filled primaryContainer
                        // background. Closing the dialog after this press is left to onOkClicked.
                        TextButton(
                            onClick = {
                                onOkClicked()
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = true,
                            shape = RoundedCornerShape(dimensionResource(id = R.dimen.zm_dialog_margin_12dp)),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.primaryContainer
                            )
                        ) {
                            // The label color comes from a fixed color resource instead of the
                            // color scheme, so it does not follow light or dark themes.
                            Text(
                                text = okButton,
                                modifier = Modifier.padding(dimensionResource(id = R.dimen.zm_margin_small)),
                                color = colorResource(id = R.color.zm_v1_white),
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        Spacer(modifier = Modifier.height(dimensionResource(id = R.dimen.zm_margin_large)))
                        // The order is: the caller callback runs first, then the flag is cleared,
                        // then the activity finishes. cancelButton defaults to an empty string,
                        // but the button is still drawn at full width.
                        TextButton(
                            onClick = {
                                onDismissClicked()
                                setShowDialog(false)
                                activity?.finish()
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = true,
                            shape = RoundedCornerShape(dimensionResource(id = R.dimen.zm_dialog_margin_12dp)),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.secondaryContainer
                            )
                        ) {
                            Text(
                                text = cancelButton,
                                modifier = Modifier.padding(dimensionResource(id = R.dimen.zm_margin_small)),
                                color = MaterialTheme.colorScheme.secondary,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        Spacer(modifier = Modifier.height(dimensionResource(id = R.dimen.zm_margin_medium)))
                    }
                }
            }
        }
    }
}

/**
 * The preview passes null for the activity, so pressing the lower button there only runs the no-op
 * lambdas.
 */
@Composable
@Preview
fun dialogLight() {
    MaterialTheme {
        // After the named okButton and cancelButton, the two positional lambdas fill
        // onDismissClicked and onOkClicked in declaration order.
        ZmCustomDialog(null,
            title = "Pause Subscription",
            message = "Pausing this subscription will stop all your scheduled payments until 1 Jan, 2033",
            okButton = "OK", cancelButton = "Cancel", {},{}, setShowDialog = {})

    }
}

/**
 * Uses the same arguments as the light preview, with the preview configuration set to night mode.
 */
@Composable
@Preview(uiMode =  Configuration.UI_MODE_NIGHT_YES)
fun dialogDark() {
    MaterialTheme {
        ZmCustomDialog(null,
            title = "Pause Subscription",
            message = "Pausing this subscription will stop all your scheduled payments until 1 Jan, 2033",
            okButton = "OK", cancelButton = "Cancel", {}, {},setShowDialog = {})

    }
}
