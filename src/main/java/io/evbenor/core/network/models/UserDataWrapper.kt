/*
 * Serializable wrapper pairing a success flag with ParticipantDataWrapper data; neither has a
 * default, so decoding needs both keys.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class UserDataWrapper(
    val success: Boolean,
    val data: ParticipantDataWrapper
)
