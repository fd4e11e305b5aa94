/*
 * Implements the transport state listener by writing each socket, send transport or receive
 * transport state change to the SDK log with a fixed prefix; it keeps no state, and its base class
 * holds the container.
 */
package controllers

import logging.SdkLogger

/**
 * Used to log the transports' states.
 */
class TransportStateLogger constructor(controllerContainer: ControllerContainer)
    : BaseController(controllerContainer = controllerContainer), TransportStateListener {

    override fun onSocketStateChanged(socketState: String) {
        SdkLogger.info("socket state changed $socketState")
    }

    override fun onSendTransportStateChanged(state: String) {
        SdkLogger.info("send transport state updated $state")
    }

    override fun onReceiveTransportStateChanged(state: String) {
        SdkLogger.info("receive transport state updated $state")
    }
}
