package webrtc

enum class MediaKind { Audio, Video }

enum class RtpTransceiverDirection { SendRecv, SendOnly, RecvOnly, Inactive }
