/*
 * Runs a live-session search and shows either a result list or an empty-state panel. search builds
 * a request with one EQUALS filter condition, newest-first ordering by startTime and a single page
 * of up to 500 items, then hands it to CategoryDataLoader.fetchLiveSessions. The callback hides
 * the progress bar and either shows the no-data panel or installs a new adapter holding the
 * results. binding is assigned in onCreateView, so search and clearResults must only run after the
 * view exists.
 */
package app.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import torvobex.adapters.LiveSessionAdapter
import app.bindings.FragmentWebinarSearchBinding
import app.common.BundleKeys
import app.common.CategoryDataLoader
import app.errors.ApiError
import app.fragments.BaseFragment
import com.galridex.reader.customviews.WrapContentLinearLayoutManager
import com.galridex.reader.home.activities.BaseActivity
import com.galridex.reader.models.LiveSessionModel
import com.galridex.reader.models.LiveSessionsListResponse
import com.spbmacademy.courses.R
import app.requests.FilterCondition
import app.requests.FilterGroup
import app.requests.LiveSessionsRequest
import app.requests.SortOption

class WebinarSearchFragment : BaseFragment() {

    /**
     * Stays null until the first search that returns data, then is replaced by a new adapter on
     * each such search.
     */
    var adapter: LiveSessionAdapter? = null
    private var argumentText : String? = null
    /**
     * Lateinit, so reading it before onCreateView throws UninitializedPropertyAccessException.
     */
    lateinit var binding : FragmentWebinarSearchBinding

    /**
     * Empties the list that the current adapter holds and redraws it; if no search has returned
     * data yet, adapter is null and only the empty-state panel is hidden.
     */
    fun clearResults() {

        binding.noDataLayout.noDataContainer.visibility = View.GONE
        adapter?.getSessions()?.clear()
        adapter?.notifyDataSetChanged()

    }

    /**
     * Shows the list and the spinner before the request, so the callback must hide the spinner on
     * every path.
     */
    fun search(searchQuery: String) {

        binding.noDataLayout.noDataContainer.visibility = View.GONE

        binding.searchResultRecyclerView.visibility = View.VISIBLE
        binding.progressBar.visibility = View.VISIBLE

        val filterGroup = FilterGroup()
        val sortByOption = SortOption("startTime", "descend")
        val filterConditions = ArrayList<FilterCondition>()
        val condition = FilterCondition("EQUALS",false)
        filterConditions.add(condition)
        filterGroup.conditions = filterConditions

        val liveSessionsRequest = LiveSessionsRequest()
        liveSessionsRequest.filter = filterGroup
        liveSessionsRequest.sortBy = sortByOption
        // Fetches from the first item only, with no paging, so matches beyond the 500 limit are
        // never loaded.
        liveSessionsRequest.skip = 0
        liveSessionsRequest.limit = 500
        liveSessionsRequest.searchQuery = searchQuery

        CategoryDataLoader.fetchLiveSessions(
            mSessionUtility,
            liveSessionsRequest,
            object : CategoryDataLoader.LiveSessionsCallback {
                // Shows the same no-results text as an empty response, so a failed request looks
                // like a search with no matches.
                override fun onError(error: ApiError?) {
                    binding.progressBar.visibility = View.GONE
                    binding.noDataLayout.noDataTitle.text = mApp.getLocalizedString(R.string.no_results_found,"no_results_found")
                    binding.noDataLayout.noDataMessage.text = mApp.getLocalizedString(R.string.we_couldnt_find_what_youre_looking_for,"we_couldnt_find_what_youre_looking_for")
                    binding.noDataLayout.noDataContainer.visibility = View.VISIBLE
                    binding.searchResultRecyclerView.setVisibility(View.GONE)
                }

                override fun onSuccess(liveSessionsListResponse: LiveSessionsListResponse) {
                    binding.progressBar.visibility =View.GONE
                    // Treats a null list and an empty list the same way.
                    if (liveSessionsListResponse.data.isNullOrEmpty()) {
                        binding.noDataLayout.noDataTitle.text = mApp.getLocalizedString(R.string.no_results_found,"no_results_found")
                        binding.noDataLayout.noDataMessage.text = mApp.getLocalizedString(R.string.we_couldnt_find_what_youre_looking_for,"we_couldnt_find_what_youre_looking_for")
                        binding.noDataLayout.noDataContainer.visibility = View.VISIBLE
                        binding.searchResultRecyclerView.setVisibility(View.GONE)
                        return
                    }
                    val linearLayoutManager =
                        WrapContentLinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false)
                    // Built with an empty list and filled just below through updateSessions; any
                    // previous adapter and its sessions are dropped.
                    adapter =
                        LiveSessionAdapter(
                            activity as BaseActivity,
                            ArrayList<LiveSessionModel>(),
                            true,
                            false,
                            false
                        )
                    binding.searchResultRecyclerView.setLayoutManager(linearLayoutManager)
                    binding.searchResultRecyclerView.setAdapter(adapter)
                    // The !! cannot throw here because adapter was assigned just above.
                    liveSessionsListResponse.data?.let { adapter!!.updateSessions(it) }
                }
            })

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate<FragmentWebinarSearchBinding>(inflater, R.layout.fragment_webinar_search,container,false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        var args = getArguments()
        // argumentText is null when there are no arguments or the searchQuery key is missing.
        argumentText = args?.getString(BundleKeys.searchQuery)
    }

    companion object {

    }
}
