package signup

import com.google.gson.annotations.SerializedName

/** The parts of a POST login reply the sign-up screen keeps. */
class LoginModel {
    @SerializedName("_id") var organisationId: String = ""
    @SerializedName("userId") var userId: String = ""
    @SerializedName("authToken") var sessionAuthToken: String = ""
    @SerializedName("microserviceAuthToken") var sessionMicroToken: String = ""
    @SerializedName("communityToken") var communityToken: String = ""
    @SerializedName("userEmail") var email: String = ""
    @SerializedName("sessionId") var sessionId: String = ""
}
