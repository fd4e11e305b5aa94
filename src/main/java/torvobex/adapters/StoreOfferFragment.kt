/*
 * Shows one store offer as an image and routes a tap on it to a web page or a membership sheet.
 * newInstance packs the offer and an events JSON string into the arguments. onCreate reads them
 * back, and onCreateView inflates the binding before setupContent uses it. A tap first sends an
 * analytics event built on that JSON. It then chooses a destination by checking the offer URL
 * against the organisation and primary domains and a membership path.
 */
package torvobex.adapters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.common.AppFlags
import common.AppUtils
import app.common.Analytics2
import app.common.BundleKeys.INSTANCE as BundleKeys
import app.common.ImageLoader
import app.common.SessionUtility
import app.bindings.StoreOfferBinding
import app.fragments.MembershipPlanSheet
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.models.StoreOffersItem
import org.json.JSONObject

class StoreOfferFragment : Fragment() {

    private var offerItem : StoreOffersItem? = null
    private var eventJson: JSONObject = JSONObject()
    /**
     * Assigned in onCreateView, and setupContent, fixImageHeight and handleClick all read it, so
     * none may run before the view exists.
     */
    lateinit var binding: StoreOfferBinding

    companion object Factory{
        fun newInstance(offerItem: StoreOffersItem?, eventsObject: String): StoreOfferFragment {
            val f = StoreOfferFragment()
            val bundle = Bundle()
            bundle.putParcelable(BundleKeys.storeOffersItem, offerItem)
            bundle.putString(BundleKeys.eventsObject, eventsObject)
            f.arguments = bundle
            return f
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        bundle?.let {
            // handleClick adds the click flag to this parsed object before tracking it.
            eventJson = JSONObject(bundle.getString(BundleKeys.eventsObject) ?: "")
            offerItem = bundle.getParcelable(BundleKeys.storeOffersItem)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = StoreOfferBinding.inflate(inflater, container, false)
        setupContent()
        return binding.root
    }

    private fun setupContent() {

        // Deferred until after layout so the image width is known when the height is derived from
        // it.
        binding.offerImage.post {
            fixImageHeight()
        }
        val domain = ApplicationLevel.getInstance().orgDomainName
        val imageUrl = if (offerItem?.imageUrl?.startsWith("http") == true) {
            offerItem?.imageUrl
        } else {
            "https://$domain${offerItem?.imageUrl}"
        }
        ImageLoader.load(binding.offerImage, imageUrl)
        binding.offerImage.setOnClickListener { handleClick(it) }
    }

    private fun fixImageHeight() {
        binding.offerImage.layoutParams.height = AppFlags.imageHeight(binding.offerImage.width)
    }

    private fun handleClick(v: View?) {
        // Any exception from building or sending the event is swallowed, so navigation below still
        // happens.
        try {
            val isExternal = offerItem?.url?.contains("http")
            eventJson.put(Analytics2.Keys.urlKey(), isExternal)
            Analytics2.track(Analytics2.Events.trackingEvent(), eventJson)
        } catch (e: Exception) {
            // Tracking errors are ignored
        }
        val sessionUtility = SessionUtility.from(context)
        val domain = ApplicationLevel.getInstance().orgDomainName
        val primaryDomain = sessionUtility.primaryDomain
        // A URL containing neither the organisation domain nor the session's primary domain is
        // treated as outside and opened directly.
        val isInstituteLink = offerItem?.url?.contains(domain) == true
                || offerItem?.url?.contains(primaryDomain) == true
        if (!isInstituteLink) {
            AppUtils.openUrl(activity, offerItem?.url, false)
            return
        }
        // Only institute links containing "/membership" open the plan sheet, and it is shown only
        // while the fragment has an activity.
        if (offerItem?.url?.contains("/membership") == true) {
            val sheet = MembershipPlanSheet.create("store_image_slider")
            val fm = activity?.supportFragmentManager
            fm?.let {
                sheet.show(it, "membership_sheet_tag")
            }
        } else {
            AppUtils.openUrl(activity, offerItem?.url, false)
        }
    }
}
