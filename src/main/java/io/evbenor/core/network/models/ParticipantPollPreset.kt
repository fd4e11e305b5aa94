/*
 * Serializable poll permission flags mapped from snake_case JSON keys; with no defaults, each flag
 * is required.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ParticipantPollPreset(
  @SerialName("can_create") val canCreate: Boolean,
  @SerialName("can_vote") val canVote: Boolean,
  @SerialName("can_view") val canView: Boolean
)
