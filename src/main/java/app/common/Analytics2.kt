package app.common

import android.app.Application
import com.galridex.applicationlevel.ApplicationLevel
import com.segment.analytics.Analytics

/**
 * The app's analytics front: events go to Segment when the organisation configured a key for it
 * (ApplicationLevel then sets up the Segment singleton).
 */
object Analytics2 {

    private var application: Application? = null

    fun initialize(application: Application) {
        this.application = application
    }

    /** Sends what Segment has queued, e.g. once the user is known. */
    fun flush() {
        val app = application ?: return
        if (ApplicationLevel.getInstance().isSegmentEnabled) Analytics.with(app).flush()
    }

    // signup

    /** Forgets the previous user's identity before a new one logs in. */
    fun reset() {
        val app = application ?: return
        if (ApplicationLevel.getInstance().isSegmentEnabled) Analytics.with(app).reset()
    }

    /** Names the user who just signed up, how they did it, their referral code and marketing consent. */
    fun identify(method: String, referralCode: String, marketingConsent: Boolean) {
        val app = application ?: return
        if (!ApplicationLevel.getInstance().isSegmentEnabled) return
        val traits = com.segment.analytics.Traits().putValue("signupMethod", method).putValue("marketingConsent", marketingConsent)
        if (referralCode.isNotEmpty()) traits.putValue("referralCode", referralCode)
        Analytics.with(app).identify(ApplicationLevel.getInstance().userId, traits, null)
    }

    /** A sign-up form sent with a referral code (nothing when there is none). */
    fun trackReferral(referralCode: String, marketingConsent: Boolean?) {
        val app = application ?: return
        if (referralCode.isEmpty() || !ApplicationLevel.getInstance().isSegmentEnabled) return
        val properties = com.segment.analytics.Properties().putValue("referralCode", referralCode)
        if (marketingConsent != null) properties.putValue("marketingConsent", marketingConsent)
        Analytics.with(app).track("referral_code_entered", properties)
    }
}
