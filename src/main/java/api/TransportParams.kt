package api

/** Parameters of a transport the media room describes; the edge room makes its own, so none are given. */
class TransportParams(val id: String)
