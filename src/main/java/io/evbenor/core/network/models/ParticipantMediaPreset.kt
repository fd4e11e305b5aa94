/*
 * Serializable group holding one MediaPreset per media kind: video, audio, screenshare.
 */
package io.evbenor.core.network.models

import kotlinx.serialization.Serializable

@Serializable
data class ParticipantMediaPreset(
  val video: MediaPreset,
  val audio: MediaPreset,
  val screenshare: MediaPreset
)
