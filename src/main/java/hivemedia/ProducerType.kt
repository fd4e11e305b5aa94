package hivemedia

/** The producers a client sends. */
enum class ProducerType { MIC, CAM, SCREENSHARE }
