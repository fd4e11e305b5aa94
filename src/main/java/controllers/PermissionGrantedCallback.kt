package controllers

import logging.SdkLogger

/**
 * Callback when permissions are granted
 */
private  object PermissionGrantedCallback: () -> Unit{
    /**
     * Only logs; granting permissions triggers nothing else from this object.
     */
    override fun invoke() {
        SdkLogger.info("permissions granted")
    }
}
