package dyte.io.uikit.screens.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** The meeting's chat in a sheet over the stage. */
class ChatBottomSheet : BottomSheetDialogFragment() {
    private var containerId = View.NO_ID

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        containerId = savedInstanceState?.getInt("chat_container_id", View.NO_ID)?.takeIf { it != View.NO_ID } ?: View.generateViewId()
        return FrameLayout(requireContext()).apply { id = containerId }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (containerId != View.NO_ID) outState.putInt("chat_container_id", containerId)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (savedInstanceState == null) childFragmentManager.beginTransaction().add(view.id, ChatFragment(), "chat").commitNow()
    }
}
