package com.galridex.reader.mvi

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * A view model of one screen: the screen sends intents through [dispatch] and draws each
 * [viewState] the model publishes.
 */
abstract class BaseMviViewModel<S, I> : ViewModel() {

    protected val state = MutableLiveData<S>()

    val viewState: LiveData<S> get() = state

    abstract fun dispatch(intent: I)
}
