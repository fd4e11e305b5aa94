package api

import com.galridex.applicationlevel.ApplicationLevel
import org.json.JSONObject

/** Who sends a community socket event: the platform and this device. */
object ClientInfo {
    fun current(): JSONObject = JSONObject().put("platform", "android").put("deviceId", ApplicationLevel.getInstance().deviceId)
}
