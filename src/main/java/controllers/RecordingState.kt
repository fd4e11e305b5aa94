package controllers

/**
 * Enumerates recording states: idle, starting, recording, paused and stopping.
 */
enum class RecordingState {
    IDLE,
    STARTING,
    RECORDING,
    PAUSED,
    STOPPING;

    companion object
}
