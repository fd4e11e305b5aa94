/*
 * Serializable model with one required recordingAction string, so decoding without that key fails.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class StopRecordingModel(val recordingAction: String)
