/*
 * Checks and requests the camera, microphone, storage and Bluetooth permissions, then reports the
 * outcome through callbacks. Each permission type is mapped to the Android permission name for the
 * running SDK level. From API 30, storage is handled separately through the all-files-access
 * settings screen and Environment.isExternalStorageManager. No request-result callback is received
 * here, so askPermissions starts a timer that rechecks the granted state until every permission is
 * held or the time runs out.
 */
package media2

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.CountDownTimer
import android.os.Environment
import android.provider.Settings
import androidx.core.content.ContextCompat
import controllers.Permission
import controllers.PermissionType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AndroidPlatformPermissions(private val activity: Activity) : PermissionsUtils {

    private fun getPermissionName(permission: Permission): String {
        // Storage switches to MANAGE_EXTERNAL_STORAGE from API 30, and Bluetooth switches to
        // BLUETOOTH_CONNECT from API 31.
        return when (permission.type) {
            PermissionType.CAMERA -> Manifest.permission.CAMERA
            PermissionType.MICROPHONE -> Manifest.permission.RECORD_AUDIO
            PermissionType.STORAGE -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Manifest.permission.MANAGE_EXTERNAL_STORAGE
            } else {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }

            PermissionType.BLUETOOTH -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Manifest.permission.BLUETOOTH_CONNECT
            } else {
                Manifest.permission.BLUETOOTH
            }
        }
    }

    private fun isPermissionGranted(context: Context, permission: Permission): Boolean {
        // All-files access is read from Environment because checkSelfPermission does not report
        // it.
        if (isAllFilesAccess(permission) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager()
        }
        return ContextCompat.checkSelfPermission(
            context,
            getPermissionName(permission)
        ) == PackageManager.PERMISSION_GRANTED
    }

    // From API 30 (R) storage is a special access granted in system settings, not at runtime.
    private fun isAllFilesAccess(permission: Permission): Boolean {
        return permission.type == PermissionType.STORAGE &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    }

    private fun startPermissionPolling(
        permissions: List<Permission>,
        onPermissionsGranted: () -> Unit,
        onPermissionsDenied: () -> Unit
    ) {
        PermissionPollTimer(permissions, onPermissionsGranted, onPermissionsDenied).start()
    }

    override fun hasPermission(permission: Permission): Boolean {
        return isPermissionGranted(activity, permission)
    }

    override fun requiresBluetoothPermissions(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    }

    override fun askPermissions(
        permissions: List<Permission>,
        onPermissionsGranted: () -> Unit,
        onPermissionsDenied: () -> Unit
    ): Boolean {

        // Only ordinary runtime permissions go into the system dialog, under request code 111;
        // all-files access cannot be requested this way.
        activity.requestPermissions(
            permissions.filter { !isAllFilesAccess(it) }.map { getPermissionName(it) }.toTypedArray(),
            111
        )
        // The settings screen opens only while all-files access is still missing, so a repeat call
        // after it has been granted skips it.
        if (permissions.any { isAllFilesAccess(it) && !hasPermission(it) }) {
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + activity.packageName)
                )
            )
        }
        // CountDownTimer delivers its ticks through a Handler on the thread that creates it, so
        // polling is started on the main thread.
        GlobalScope.launch(Dispatchers.Main) {
            startPermissionPolling(permissions, onPermissionsGranted, onPermissionsDenied)
        }
        // The return value is always true; the real outcome arrives only through the callbacks.
        return true
    }

    // Checks every second for up to 30 seconds whether all permissions were granted
    private inner class PermissionPollTimer(
        private val permissions: List<Permission>,
        private val onPermissionsGranted: () -> Unit,
        private val onPermissionsDenied: () -> Unit
    ) : CountDownTimer(30_000, 1_000) {

        override fun onFinish() {
            // When the 30-second limit is reached, any permission still missing makes the whole
            // request count as denied.
            val deniedPermissions = permissions.filter { !hasPermission(it) }
            if (deniedPermissions.isEmpty()) onPermissionsGranted() else onPermissionsDenied()
        }

        override fun onTick(millisUntilFinished: Long) {
            val deniedPermissions = permissions.filter { !hasPermission(it) }
            // Granted fires as soon as a tick finds every permission held. cancel then stops the
            // timer so that onFinish does not report a second time.
            if (deniedPermissions.isEmpty()) {
                onPermissionsGranted()
                cancel()
            }
        }
    }
}
