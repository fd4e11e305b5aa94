package hive

/** What to consume of a peer's producer, under the name the hive controller uses. */
typealias HiveConsumerOptions = transport.ConsumerPayload

/** A media transport of the edge media room. */
typealias HiveTransport = transport.StreamIds
