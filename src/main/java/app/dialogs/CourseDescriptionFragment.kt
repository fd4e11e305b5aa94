package app.dialogs

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import api.client.ApiClient
import com.galridex.applicationlevel.ApplicationLevel
import com.spbmacademy.courses.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The Description tab under a course video: the item's description (ITEM_ID of COURSE_ID) as the server gives it. */
class CourseDescriptionFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val text = TextView(requireContext()).apply { setPadding(36, 24, 36, 24) }
        val args = requireArguments()
        viewLifecycleOwner.lifecycleScope.launch {
            val description = withContext(Dispatchers.IO) {
                try {
                    val reply = ApiClient.get("courses/" + args.getString("COURSE_ID") + "/videos/" + args.getString("ITEM_ID") + "/get", HashMap())
                    if (reply.statusCode == 200) JSONObject(reply.body).getJSONObject("galridex:resource").optString("galridex:description") else ""
                } catch (e: Exception) {
                    ""
                }
            }
            text.text = if (description.isEmpty()) ApplicationLevel.getInstance().getLocalizedString(R.string.no_description, "no_description")
                else Html.fromHtml(description, Html.FROM_HTML_MODE_COMPACT).trim()
        }
        return ScrollView(requireContext()).apply { addView(text) }
    }
}
