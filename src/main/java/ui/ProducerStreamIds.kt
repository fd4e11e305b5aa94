package ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.galridex.reader.models.LiveSessionModel
import com.spbmacademy.courses.R

/** A live session's testimonials (or hosts) as pages: one card each, the person's name and the text. */
open class ProducerStreamIds(
    fm: FragmentManager,
    private val people: List<LiveSessionModel.Person>?,
    private val isHost: Boolean
) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount() = people?.size ?: 0

    override fun getItem(position: Int): Fragment = PersonCardFragment().apply {
        arguments = Bundle().apply {
            putString("name", people!![position].name)
            putString("text", if (isHost) people[position].text else "“" + people[position].text + "”")
        }
    }

    class PersonCardFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val card = LinearLayout(inflater.context)
            card.orientation = LinearLayout.VERTICAL
            card.setPadding(16, 16, 16, 16)
            card.addView(TextView(inflater.context).apply {
                text = requireArguments().getString("text")
                setTextColor(resources.getColor(R.color.colorNeutral30, null))
            })
            card.addView(TextView(inflater.context).apply {
                text = requireArguments().getString("name")
                setTextColor(resources.getColor(R.color.textColorPrimary, null))
            })
            return card
        }
    }
}

/** The hosts of a live session as pages. */
class HostsPagerAdapter(fm: FragmentManager, hosts: List<LiveSessionModel.Person>?) : ProducerStreamIds(fm, hosts, true)
