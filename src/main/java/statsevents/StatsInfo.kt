package statsevents

/** A producer, consumer or transport of the room node's media handed to the call statistics. */
class ProducerStatsInfo(val enabled: Boolean, val producer: rtc.Producer)

class ConsumerStatsInfo(val enabled: Boolean, val consumer: rtc.Consumer)

class TransportStatsInfo(val enabled: Boolean, val transport: transport.Transport)
