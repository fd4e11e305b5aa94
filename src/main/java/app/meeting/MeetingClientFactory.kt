/*
 * Builds a new MeetingClient from an Activity by wrapping the Activity in an AndroidUtilsProvider.
 */
package app.meeting

import android.app.Activity
import media2.AndroidUtilsProvider

object MeetingClientFactory {
    fun create(activity: Activity): MeetingClient {
        val androidUtilsProvider = AndroidUtilsProvider(activity)

        return MeetingClient(androidUtilsProvider)
    }
}
