/*
 * Builds a transport from its name, handing the same options and socket to the implementation that
 * name selects; "websocket" and "polling" are the only accepted names, and any other throws.
 */
package unnamed

// Creates the transport implementation matching a transport name.
class TransportFactoryHolder {
    companion object TransportFactory {
        fun createTransport(name: String, options: TimeValue, socket: CallStats): AdvancedTrackInlineRenderer = if (name == "websocket") {
            WebsiteMetaUtilsWrapper(options, socket)
        } else if (name == "polling") {
            // Polling is refused only when options.f() returns exactly true.
            if (options.f() == true) {
                throw IllegalStateException("JSONP disabled")
            }
            TYPE_NORMAL(options, socket)
        } else {
            throw Exception("Unknown transport $name")
        }
    }
}
