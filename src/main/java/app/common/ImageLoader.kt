package app.common

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.galridex.applicationlevel.ApplicationLevel

/** Loads the store's images (covers, offers, avatars) into image views with Glide. */
object ImageLoader {

    /** A path on the organisation's site becomes a full address; full addresses stay. */
    fun resolveUrl(url: String?): String = when {
        url.isNullOrEmpty() -> ""
        url.startsWith("http") -> url
        else -> "https://" + ApplicationLevel.getInstance().orgDomainName + url
    }

    fun loadImage(view: ImageView, url: String?, placeholder: Int = 0, isCircle: Boolean = false) {
        var options = RequestOptions().placeholder(placeholder).error(placeholder)
        if (isCircle) options = options.circleCrop()
        Glide.with(view).load(resolveUrl(url).ifEmpty { null }).apply(options).into(view)
    }

    fun loadInto(view: ImageView, url: String) = loadImage(view, url)

    fun load(view: ImageView?, url: String?) {
        if (view != null) loadImage(view, url)
    }

    /** A course's cover: its own default cover when it has one, else the one stored for its id and version. */
    fun getCoverUrl(id: String?, version: String?, defaultCover: String?): String = when {
        !defaultCover.isNullOrEmpty() -> resolveUrl(defaultCover)
        id.isNullOrEmpty() -> ""
        else -> "https://" + ApplicationLevel.getInstance().orgDomainName + "/s/store/courses/" + id + "/cover.png?v=" + (version ?: "")
    }
}
