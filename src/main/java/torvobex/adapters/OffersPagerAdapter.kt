/*
 * Supplies one StoreOfferFragment per offer to a FragmentPagerAdapter, handing each fragment a
 * JSON string with the total offer count and its 1-based index.
 */
package torvobex.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import app.common.Analytics2

import com.galridex.reader.models.StoreOffersItem

import org.json.JSONObject

/**
 * fm!! throws NullPointerException when a null manager is passed.
 */
class OffersPagerAdapter(fm: FragmentManager?, data: ArrayList<StoreOffersItem>) : FragmentPagerAdapter(fm!!) {
    private val offers = data

    override fun getCount(): Int {
        return offers.size
    }

    override fun getItem(position: Int): Fragment {
        val item = offers[position]
        val eventProperties = JSONObject()
        eventProperties.put(Analytics2.AnalyticsKeys.count, offers.size)
        eventProperties.put(Analytics2.AnalyticsKeys.index, position + 1)
        return StoreOfferFragment.newInstance(item, eventProperties.toString())
    }
}
