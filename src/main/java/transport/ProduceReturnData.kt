/*
 * File-private check that a message's type equals "returnProduce".
 */
package transport

private fun ProduceReturnData(message: ConsumerMessage) = message.type == "returnProduce"
