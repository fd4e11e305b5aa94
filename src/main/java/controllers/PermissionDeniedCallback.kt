package controllers

import logging.SdkLogger

/**
 * Callback when permissions are denied
 */
private object PermissionDeniedCallback: () -> Unit{
    /**
     * Only logs; denying permissions triggers nothing else from this object.
     */
    override fun invoke() {
        SdkLogger.info("------permissions denied")
    }
}
