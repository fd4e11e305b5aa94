package codecs

/** The codec a producer sends with, by its name ("opus", "VP8"), and its options. */
class OpusCodec(val mimeType: String, val options: Map<String, Any>?)
