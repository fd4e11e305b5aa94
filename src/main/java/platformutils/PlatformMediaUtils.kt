package platformutils

/** The platform's local media, as the room node's media manager names it. */
typealias PlatformMediaUtils = media2.MediaUtils
