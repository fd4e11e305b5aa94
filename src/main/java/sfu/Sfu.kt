package sfu

// The edge media library's producers and consumers, under the names the older media manager used.
typealias Producer = transport.Producer
typealias Consumer = transport.Consumer
typealias ProducerEvent = transport.ProducerEvent
