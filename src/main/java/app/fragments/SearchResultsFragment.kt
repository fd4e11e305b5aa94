package app.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import app.common.AppUtils
import app.common.CategoryDataLoader
import app.errors.ApiError
import com.galridex.reader.entities.BookEntity
import com.galridex.reader.models.SubFilterResponse
import com.spbmacademy.courses.R

/**
 * The store items that match a search (ITEM_TYPE, SEARCH_QUERY): the first page of 12 from
 * subFilters, by title; a tap opens the course. It stands where the Store tab's search pick puts
 * app.dialogs.StoreItemsFragment until that grid comes into the build with the store screens.
 */
class SearchResultsFragment : Fragment() {

    companion object {
        fun create(itemType: String, query: String) = SearchResultsFragment().apply {
            arguments = Bundle().apply {
                putString("ITEM_TYPE", itemType)
                putBoolean("IS_SEARCH", true)
                putString("SEARCH_QUERY", query)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(requireContext())
        list.id = R.id.search_results
        list.setBackgroundResource(R.color.white)
        val items = ArrayList<BookEntity>()
        val adapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            if (position >= items.size) return@setOnItemClickListener
            startActivity(AppUtils.getCourseDetailIntent(requireActivity()).putExtra("COURSE_WEB_URL", items[position].webUrlId))
        }
        val query = mapOf("type" to (arguments?.getString("ITEM_TYPE") ?: "courses"),
            "searchQuery" to (arguments?.getString("SEARCH_QUERY") ?: ""), "limit" to "12", "skip" to "0")
        CategoryDataLoader.fetchSubFilter(query, object : CategoryDataLoader.SubFilterListener {
            override fun onSuccess(subFilterResponse: SubFilterResponse) {
                if (!isAdded) return
                items.addAll(AppUtils.parseBooks(null, subFilterResponse.subHome?.data))
                adapter.addAll(items.map { it.title })
                if (items.isEmpty()) adapter.add(getString(R.string.no_results_found))
            }

            override fun onError(error: ApiError) {
                if (isAdded) adapter.add(getString(R.string.somethingwentwrong))
            }
        })
        return list
    }
}
