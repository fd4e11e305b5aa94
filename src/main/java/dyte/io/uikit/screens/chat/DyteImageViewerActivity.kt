/*
 * Shows one image full screen. A caller builds the launch intent with createIntent, which stores
 * the URL as an extra; onCreate reads it back through extractImageUrl and has Glide load it into
 * the layout's image view. The close button finishes the activity.
 */
package dyte.io.uikit.screens.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import com.bumptech.glide.Glide
import dyte.resources.Layouts
import dyte.resources.ViewIds

class DyteImageViewerActivity : AppCompatActivity() {

    companion object {

        private fun onCloseClicked(activity: DyteImageViewerActivity, view: View) {
            activity.finish()
        }

        fun createIntent(context: Context, imageUrl: String): Intent {
            return Intent(context, DyteImageViewerActivity::class.java).apply {
                // The key "image_url" must match the one extractImageUrl reads, or the activity
                // fails as soon as it opens.
                putExtra("image_url", imageUrl)
            }
        }

        private fun extractImageUrl(intent: Intent): String {
            // Throws IllegalStateException when the extra is missing, so an intent not made by
            // createIntent crashes onCreate.
            return (intent.extras?.getString("image_url"))
                ?: error("Image URL must be passed")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(Layouts.activity_dyte_image_viewer)
        findViewById<ImageView>(ViewIds.image_viewer_image_view).apply {
            val imageUrl = extractImageUrl(intent)
            Glide.with(context).load(imageUrl).into(this)
        }
        findViewById<AppCompatImageButton>(ViewIds.image_viewer_button_close).apply {
            setOnClickListener { onCloseClicked(this@DyteImageViewerActivity, it) }
        }
    }
}
