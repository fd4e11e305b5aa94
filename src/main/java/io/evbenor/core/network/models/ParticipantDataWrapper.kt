/*
 * Serializable pair that keeps a participant's data together with its preset.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class ParticipantDataWrapper(val participant: ParticipantData, val preset: ParticipantPreset)
