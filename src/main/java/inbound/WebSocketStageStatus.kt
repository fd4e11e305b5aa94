/*
 * Four stage states, serialized by constant name, so renaming a constant changes its wire value.
 */
package inbound

import kotlinx.serialization.Serializable

@Serializable
enum class WebSocketStageStatus {
    OFF_STAGE,
    REQUESTED_TO_JOIN_STAGE,
    ACCEPTED_TO_JOIN_STAGE,
    ON_STAGE,
}
