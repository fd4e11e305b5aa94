package app.fragments

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.galridex.applicationlevel.ApplicationLevel
import app.common.SessionUtility

open class BaseFragment : Fragment() {

    lateinit var mSessionUtility: SessionUtility
    val mApp: ApplicationLevel = ApplicationLevel.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set in onCreate, so subclasses can use mSessionUtility from onCreate onward but not
        // before.
        mSessionUtility = SessionUtility.getInstance(requireActivity())
    }
}
