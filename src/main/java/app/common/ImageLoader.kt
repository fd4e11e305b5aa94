package app.common

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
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

    const val cameraRequestCode = 2001
    const val galleryRequestCode = 2002

    private var pickedUri: Uri? = null

    /** Asks the camera (cameraRequestCode) or the gallery for an image; the activity gets it in onActivityResult. */
    fun pickImage(activity: Activity, requestCode: Int) {
        if (requestCode == cameraRequestCode) {
            pickedUri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())
            activity.startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, pickedUri), requestCode)
        } else {
            activity.startActivityForResult(Intent(Intent.ACTION_PICK).setType("image/*"), requestCode)
        }
    }

    /** The image that a pickImage request answered with: the camera's photo, or the one picked from the gallery. */
    fun pickedImage(requestCode: Int, data: Intent?): Uri? {
        if (requestCode == galleryRequestCode) pickedUri = data?.data
        return pickedUri
    }

    /** The image last picked (the camera's photo or the gallery's pick). */
    fun getCameraUri(): Uri? = pickedUri

    /** A file path for an image: a file's own path, else a copy of its content in the cache; null when it can't be read. */
    fun getPathFromUri(context: Context, uri: Uri): String? {
        if (uri.scheme == null || uri.scheme == "file") return uri.path
        val file = java.io.File(context.cacheDir, "picked_" + (uri.lastPathSegment ?: "image").substringAfterLast('/'))
        return try {
            context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            file.path
        } catch (e: Exception) {
            null
        }
    }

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
