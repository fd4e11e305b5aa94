/*
 * Holds an error code and a description. The secondary constructors take the code from a
 * MeetingFlags, ParticipantMetadata or VideoStreamStats value, and use either that value's own
 * description or one that is passed in.
 */
package app.meeting

class SdkError(private val code: Int, private val localisedDescription: String) {
    constructor(errorCode: MeetingFlags): this(errorCode.code, errorCode.description)
    constructor(errorCode: MeetingFlags, localisedDescription: String): this(errorCode.code, localisedDescription)
    constructor(errorCode: ParticipantMetadata): this(errorCode.code, errorCode.description)
    constructor(errorCode: ParticipantMetadata, localisedDescription: String): this(errorCode.code, localisedDescription)
    constructor(socketErrorCode: VideoStreamStats, localisedDescription: String): this(socketErrorCode.code, localisedDescription)
}
