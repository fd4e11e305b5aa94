package app.model

// The bodies of the community REST API (app.api.ApiService). The screens read the entities, their
// channels and a channel's messages; the other replies and requests are passed through untouched.

/** The communities (entities) the user belongs to. */
class AudioStreamStats(val entities: List<VideoStreamStats> = emptyList())

/** A community. */
class VideoStreamStats(val uuid: String = "", val name: String = "")

/** The channels of a community. */
class ParticipantMetadata(val channels: List<ChannelDetails> = emptyList())

class ChannelDetails(val uuid: String = "", val name: String = "")

/** A page of a channel's messages, oldest first; hasMore when older ones are left. */
class ProcessedStats(val messages: List<model.ProducerStats> = emptyList(), val hasMore: Boolean = false)

class CandidatePairStats
class ChannelFiles
class ChannelMembers
class FcmTokenRequest
class LinkPreview
class LinksPreviewRequest
class MeetingFlags
class OutboundVideoStats
class OverallConsumerStats
class RecorderType
class RemoteInboundStats
class ReportRequest
class UploadFileResponse
