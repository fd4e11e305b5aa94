package us.zoom.zclips.ui

import n0.e3_2
import w0.a_2
import w0.j_2

class FixedTabLayoutState(val initialIndex: Int = 0) {

    companion object {
        /**
         * Saves only selectedIndex, as a one-element list; restoring makes it the initialIndex of
         * a new state.
         */
        val Saver: j_2<FixedTabLayoutState, *> =
            a_2.a(
                { listOf(it.selectedIndex) },
                {
                    FixedTabLayoutState((it[0] as Number).toInt())
                }
            )
    }

    private val selectedIndexState = e3_2.h(initialIndex, null, 2, null)
    var selectedIndex: Int
        get() = (selectedIndexState.getValue_2() as Number).toInt()
        set(value) {
            selectedIndexState.setValue(value)
        }
}
