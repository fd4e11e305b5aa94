/*
 * Shared base for the app's activities: it holds the application-level singleton, creates the
 * session helper in onCreate, sends the toolbar home button to back navigation, and can mark the
 * window secure when the app is in offline mode.
 */
package com.galridex.reader.home.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.galridex.applicationlevel.ApplicationLevel
import app.common.SessionUtility

abstract class BaseActivity : AppCompatActivity() {

    val applicationLevel: ApplicationLevel = ApplicationLevel.getInstance()

    val mApp: ApplicationLevel get() = applicationLevel

    lateinit var sessionUtility: SessionUtility

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Subclasses must call super.onCreate before reading sessionUtility, because this lateinit
        // field is set only here.
        sessionUtility = SessionUtility.getInstance(this)

    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Nothing in this class calls this method, so a subclass has to call it itself for the flag to
     * take effect.
     */
    fun applySecureFlagIfNeeded() {
        // Blocks screenshots and screen recording of this window
        if (applicationLevel.isOfflineMode) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }
    }

}
