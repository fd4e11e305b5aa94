/*
 * A message from a consumer: a type string and a keyed payload.
 */
package transport

class ConsumerMessage(
    var type: String? = null,
    var data: Map<Any, Any?>? = null
)
