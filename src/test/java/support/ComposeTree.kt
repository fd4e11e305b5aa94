package support

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.shadows.ShadowDialog
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * Reads what Compose shows in an activity and its dialogs, through the semantics tree, and taps it. A
 * spinner animates without end and each of its frames moves the clock on, so the main looper would never
 * be idle: it runs only the tasks due now, at most a hundred at a time.
 */
object ComposeTree {

    private val screens = mutableListOf<ActivityController<*>>()

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().also { screens += it }.get()

    /**
     * Ends the screens the test started and runs what they left due: Compose's frame dispatcher lives as
     * long as the main thread, and a frame it waits for when the looper is reset would never come.
     */
    fun closeAll() {
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        screens.clear()
        ShadowLooper.idleMainLooper()
    }

    fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        var tasks = 0
        while (tasks++ < 100 && !looper.isIdle) looper.runOneTask()
    }

    /** Waits for the app's background work, as AppTest.waitUntil does. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            settle()
            Thread.sleep(20)
        }
    }

    private fun roots(activity: Activity): List<SemanticsNode> {
        settle()
        val views = mutableListOf(activity.window.decorView)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { views += it.window!!.decorView }
        val found = mutableListOf<SemanticsNode>()
        views.forEach { collectRoots(it, found) }
        return found
    }

    private fun collectRoots(view: View, found: MutableList<SemanticsNode>) {
        if (view is RootForTest) found += view.semanticsOwner.unmergedRootSemanticsNode
        if (view is ViewGroup) for (i in 0 until view.childCount) collectRoots(view.getChildAt(i), found)
    }

    private fun nodes(activity: Activity): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            all += node
            node.children.forEach { walk(it) }
        }
        roots(activity).forEach { walk(it) }
        return all
    }

    private fun labels(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** The texts and content descriptions on screen, in tree order. */
    fun texts(activity: Activity): List<String> = nodes(activity).flatMap { labels(it) }

    /** Taps the nearest clickable node holding the label (the index-th such label on screen). */
    fun click(activity: Activity, label: String, index: Int = 0) {
        var node: SemanticsNode? = nodes(activity).filter { label in labels(it) }.getOrNull(index)
            ?: throw AssertionError("no \"$label\" on screen: ${texts(activity)}")
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }
}
