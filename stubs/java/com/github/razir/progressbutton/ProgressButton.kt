// Stand-in for the progress-button library (com.github.razir.progressbutton), which no registry
// here serves: a button shows that it is busy by its text, and gets its label back after.
package com.github.razir.progressbutton

import android.widget.TextView
import androidx.lifecycle.LifecycleOwner

/** How the busy state is drawn; this stand-in draws no spinner and keeps them only as given. */
class ProgressParams {
    var progressColor: Int = 0
    var gravity: Int = 0
}

/** How a label change fades; this stand-in changes the label at once. */
class TextChangeAnimatorParams {
    var fadeInMills: Long = 0
    var fadeOutMills: Long = 0
}

/** Ties the button to the screen's lifecycle; nothing is animated here, so there is nothing to stop. */
fun LifecycleOwner.bindProgressButton(button: TextView) {
}

/** The button says it is busy ("…") until hideProgress gives it a label again. */
fun TextView.showProgress(params: ProgressParams.() -> Unit) {
    ProgressParams().params()
    text = "…"
}

@JvmOverloads
fun TextView.attachTextChangeAnimator(params: TextChangeAnimatorParams.() -> Unit = {}) {
    TextChangeAnimatorParams().params()
}

fun TextView.hideProgress(newText: String?) {
    text = newText
}
