package payloadmodel

import kotlinx.serialization.Serializable

/** Media a participant joins with. */
@Serializable
data class ParticipantInfoModel(val videoEnabled: Boolean, val audioEnabled: Boolean)
