/*
 * Same one-string shape as StopRecordingModel, but serialized under the key action instead.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class StopRecordingModelV2(val action: String)
