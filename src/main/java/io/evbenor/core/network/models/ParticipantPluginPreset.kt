/*
 * Serializable plugin permission flags whose JSON keys use snake_case names through SerialName.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ParticipantPluginPreset(
  @SerialName("can_close") val canClose: Boolean,
  @SerialName("can_start") val canStart: Boolean
)
