package app.models

import com.google.gson.annotations.SerializedName

/**
 * One field of the organisation's profile form (its profileConfig's userProfileFields): the billing
 * form shows the visible ones, marks the required ones and offers a list or radio field's options.
 */
class UserProfileField {
    @SerializedName(value = "key", alternate = ["name"])
    var key: String = ""
    var type: String? = null
    var visible: Boolean? = null
    var value: String? = null
    @SerializedName(value = "required", alternate = ["isRequired"])
    var required: Boolean? = null
    @SerializedName(value = "label", alternate = ["displayName"])
    var label: String? = null
    var enabled: Boolean? = null
    @SerializedName(value = "options", alternate = ["listValues"])
    var options: List<String>? = null
}
