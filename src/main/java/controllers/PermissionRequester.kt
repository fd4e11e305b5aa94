/*
 * Requests microphone and camera access, plus Bluetooth when the permissions service says it is
 * required, and suspends the caller until a grant or denial callback has run. A batch request to
 * the service is tried first. If the service reports it could not send it, separate microphone and
 * camera listeners record each result, and a local check decides once every requested result has
 * arrived.
 */
package controllers

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class PermissionRequester(controller: ControllerContainer) : BaseController(controller), PermissionsProvider {
    /**
     * Each wrapper runs the caller's callback and then resumes the suspended caller, so this
     * function returns only after one of the two outcomes has run.
     */
    override suspend fun requestPermissions(
        microphone: Boolean,
        camera: Boolean,
        onGranted: () -> Unit,
        onDenied: () -> Unit
    ) = suspendCoroutine<Unit> { continuation ->
        startRequest(
            microphone,
            camera,
            onGranted = {
                onGranted()
                continuation.resume(Unit)
            },
            onDenied = {
                onDenied()
                continuation.resume(Unit)
            }
        )
    }

    override fun init() {
        super.init()
    }

    private var requestInFlight = false

    private fun startRequest(microphone: Boolean, camera: Boolean, onGranted: () -> Unit, onDenied: () -> Unit) {
        // Cleared for each request so that the first batch callback of this request gets through;
        // setting it afterwards blocks any later batch callbacks.
        requestInFlight = false
        val permissionsToRequest = mutableListOf<PermissionType>()

        if (camera) permissionsToRequest.add(PermissionType.CAMERA)
        if (microphone) permissionsToRequest.add(PermissionType.MICROPHONE)

        // Bluetooth is added whatever the microphone and camera flags are.
        if (controllerContainer.services.permissions.requiresBluetoothPermissions()) {
            permissionsToRequest.add(PermissionType.BLUETOOTH)
        }

        // The shared list is rebuilt for every request, and every entry starts as not granted.
        pendingPermissions.clear()
        permissionsToRequest.forEach { pendingPermissions.add(Permission(it, false)) }

        val requestSent = controllerContainer.services.permissions.askPermissions(
            pendingPermissions,
            onPermissionsGranted = {
                if (!requestInFlight) {
                    onGranted()
                    requestInFlight = true
                }
            },
            onPermissionsDenied = {
                if (!requestInFlight) {
                    onDenied()
                    requestInFlight = true
                }
            }
        )

        if (!requestSent) {
            // Fall back to listening for each permission separately and decide once all results are in.
            var microphoneResult: Boolean? = null
            var cameraResult: Boolean? = null

            // Example: with both devices requested, a microphone grant alone returns early at the
            // camera check, and a later camera denial falls through to onDenied.
            fun onResultChanged() {
                if (microphone) {
                    if (microphoneResult == null) return
                    if (camera && cameraResult == null) return
                    if (microphoneResult == true) {
                        if (camera) {
                            if (cameraResult == true) {
                                onGranted()
                                return
                            }
                        } else {
                            onGranted()
                            return
                        }
                    }
                } else if (camera) {
                    if (cameraResult == null) return
                    if (cameraResult == true) {
                        onGranted()
                        return
                    }
                }

                // Reached when any requested result is false, and also when neither device was
                // requested.
                onDenied()
            }

            // With nothing to listen for, the check runs at once and reports denial.
            if (!microphone && !camera) {
                onResultChanged()
                return
            }

            if (microphone) {
                controllerContainer.services.permissions.listenMicrophone({
                    microphoneResult = true
                    onResultChanged()
                }, {
                    microphoneResult = false
                    onResultChanged()
                })
            }

            if (camera) {
                controllerContainer.services.permissions.listenCamera({
                    cameraResult = true
                    onResultChanged()
                }, {
                    cameraResult = false
                    onResultChanged()
                })
            }
        }
    }

    /**
     * Wraps the type in a not-granted Permission and lets the permissions service answer.
     */
    override fun hasPermission(permissionType: PermissionType): Boolean {
        return controllerContainer.services.permissions.hasPermission(
            Permission(
                permissionType,
                false
            )
        )
    }

    private val pendingPermissions = mutableListOf<Permission>()
}
