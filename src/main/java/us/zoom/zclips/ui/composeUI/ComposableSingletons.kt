/*
 * Keeps composable lambdas as fields of one object, so every use gets the same lambda instance
 * rather than a new one each time. Two of them draw nothing. The third lays out a spinner, a gap
 * and a label in a row, all in one gray color.
 */
package us.zoom.zclips.ui.composeUI

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TabPosition
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import us.zoom.videomeetings.R

/**
 * A Kotlin object is created once, on first access, so each of these vals is built a single time
 * and then shared.
 */
object ZClipsRecordingElementUIComposableSingletons {

    // Draws nothing for the given tab positions.
    val lambda1: @Composable (List<TabPosition>) -> Unit = {}

    /**
     * An empty content slot that takes no parameters and renders nothing when invoked.
     */
    val lambda2: @Composable () -> Unit = {}

    // Button content: a small progress spinner followed by the "finishing" label.
    val lambda3: @Composable RowScope.() -> Unit = {
        CircularProgressIndicator(
            modifier = Modifier
                .size(20.dp)
                .align(Alignment.CenterVertically),
            color = colorResource(R.color.zm_v1_gray_2700),
            strokeWidth = 2.dp
        )
        Spacer(modifier = Modifier.width(10.dp))
        Text(
            text = stringResource(R.string.zm_btn_finishing_453189),
            color = colorResource(R.color.zm_v1_gray_2700),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
