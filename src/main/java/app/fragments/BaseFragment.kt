/*
 * Base for the app's fragments that exposes the application singleton and a session helper. mApp
 * is fetched when the fragment is constructed, but mSessionUtility is set only in onCreate, so
 * subclasses may read it from onCreate onward.
 */
package app.fragments

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.galridex.applicationlevel.ApplicationLevel
import app.common.SessionUtility

open class BaseFragment : Fragment() {

    /**
     * Reading this or the sessionUtility accessors before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mSessionUtility: SessionUtility
    val mApp: ApplicationLevel = ApplicationLevel.getInstance()

    /** mApp and mSessionUtility under the names the player's fragments read them by. */
    val app: ApplicationLevel get() = mApp
    val sessionUtility: SessionUtility get() = mSessionUtility
    fun appLevel(): ApplicationLevel = mApp
    fun sessionUtility(): SessionUtility = mSessionUtility

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mSessionUtility = SessionUtility.getInstance(requireActivity())
    }
}
