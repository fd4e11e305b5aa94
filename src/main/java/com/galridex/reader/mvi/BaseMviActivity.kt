package com.galridex.reader.mvi

import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.home.activities.BaseActivity

/**
 * A screen driven by a [BaseMviViewModel]: after [observeViewState] every state the model
 * publishes is passed to [render].
 */
abstract class BaseMviActivity<S, I, VM : BaseMviViewModel<S, I>> : BaseActivity() {

    val app: ApplicationLevel get() = applicationLevel

    abstract fun getViewModel(): VM

    abstract fun render(viewState: S)

    fun observeViewState() {
        getViewModel().viewState.observe(this) { state -> if (state != null) render(state) }
    }
}
