/*
 * Serializable wrapper holding StopLiveStreamData under the key data, which is null when absent.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class StopLiveStreamResponse(val data: StopLiveStreamData? = null)
