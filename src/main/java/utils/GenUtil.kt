package utils

import android.content.Intent
import org.json.JSONObject

object GenUtil {
    /**
     * Adds to a new user the sign-up context the screen was opened with: the course and the tab
     * it came from and any referrer or UTM extras.
     */
    @JvmStatic
    fun addSignUpParams(user: JSONObject, intent: Intent): JSONObject {
        for (key in listOf("COURSE_ID", "source", "sourceId", "utm_source", "utm_medium", "utm_content", "utm_campaign")) {
            val value = intent.getStringExtra(key)
            val name = if (key == "COURSE_ID") "courseId" else key
            if (!value.isNullOrEmpty() && !user.has(name)) user.put(name, value)
        }
        return user
    }
}
