package socketevents

// The room node's events, under the names the media backend uses.
typealias InboundEventType = events.InboundSocketEvent
typealias OutboundEventType = events.OutboundSocketEvent
