package io.evbenor.core.media

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle

class ScreenCaptureActivity : Activity() {

    private val projectionManagerLazy = lazy {
        getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    }

    private val projectionManager by projectionManagerLazy

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                val intent = ScreenCaptureService.createStartIntent(this, resultCode, requireNotNull(data))
                startForegroundService(intent)
            } else {
                ScreenCaptureService.refused = true
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
        // Finishes for every result; a cancel leaves the service unstarted and ends the capture.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starts the system consent prompt at once; 100 must match the request code checked in
        // onActivityResult.
        startActivityForResult(projectionManager.createScreenCaptureIntent(), 100)
    }

}
