package app.adapters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialogs.FilterFragment
import app.errors.ApiClientProvider
import app.fragments.LibraryFragment
import app.errors.ReaderApiService
import app.requests.FilterGroup
import app.requests.LiveSessionsRequest
import app.requests.SortOption
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.home.activities.BaseActivity
import com.galridex.reader.models.LiveSessionsListResponse
import com.spbmacademy.courses.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import torvobex.adapters.LiveSessionAdapter

/**
 * The Library tab's pages in the left-sidebar layout, in the order of titles: the user's courses
 * (FilterFragment), then the live sessions the user has in the library, then their e-books (the
 * Library tab's e-books page).
 */
class LibraryPagerAdapter(fm: FragmentManager, private val titles: ArrayList<String>) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount() = titles.size

    override fun getItem(position: Int): Fragment = when (position) {
        0 -> FilterFragment()
        1 -> LibrarySessionsFragment()
        else -> LibraryFragment().apply { arguments = Bundle().apply { putBoolean(LibraryFragment.EBOOKS, true) } }
    }

    override fun getPageTitle(position: Int): CharSequence = titles[position]

    /** The live sessions of the library (livesession/get/all for the library page), newest first. */
    class LibrarySessionsFragment : Fragment() {
        private var call: Call<LiveSessionsListResponse>? = null

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val view = inflater.inflate(R.layout.fragment_filter, container, false)
            val list = view.findViewById<RecyclerView>(R.id.course_items_list)
            val empty = view.findViewById<TextView>(R.id.no_data_text)
            list.layoutManager = LinearLayoutManager(requireContext())
            val adapter = LiveSessionAdapter(requireActivity() as BaseActivity, ArrayList(), true, false, true)
            list.adapter = adapter
            ApiClientProvider.getInstance().create(ReaderApiService::class.java)
                .getLibrarySessions(LiveSessionsRequest(FilterGroup(), 0, 50, SortOption("startTime", "descend")))
                .also { call = it }
                .enqueue(object : Callback<LiveSessionsListResponse> {
                    override fun onResponse(call: Call<LiveSessionsListResponse>, response: Response<LiveSessionsListResponse>) {
                        if (call.isCanceled || !isAdded) return
                        val sessions = response.body()?.data.orEmpty()
                        adapter.addSessions(sessions)
                        showEmpty(empty, if (response.isSuccessful) R.string.no_live_sessions else R.string.somethingwentwrong, sessions.isEmpty())
                    }

                    override fun onFailure(call: Call<LiveSessionsListResponse>, t: Throwable) {
                        if (!call.isCanceled && isAdded) showEmpty(empty, R.string.nointernet, true)
                    }
                })
            return view
        }

        override fun onDestroyView() {
            call?.cancel()
            super.onDestroyView()
        }

        private fun showEmpty(view: TextView, text: Int, show: Boolean) {
            view.text = ApplicationLevel.getInstance().getLocalizedString(text, resources.getResourceEntryName(text))
            view.visibility = if (show) View.VISIBLE else View.GONE
        }
    }
}
