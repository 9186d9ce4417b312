package com.obdaro.pasien

import android.app.Activity
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * Checks the Play Store for a newer version and runs a flexible in-app update: the download goes
 * on in the background and the update is installed once it has finished.
 */
class AutoUpdateManager(
    private val activity: Activity,
    private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity),
) {

    /**
     * Installs as soon as a flexible download reports DOWNLOADED while this listener is
     * registered. completeUpdate restarts the app into the new version.
     */
    private val installListener = InstallStateUpdatedListener { state ->
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            appUpdateManager.completeUpdate()
        }
    }

    /**
     * Only a flexible update is started. If the store offers only an immediate one, nothing
     * happens.
     */
    fun checkForUpdate() {
        // Without the Play Store the request fails and the app carries on as before.
        appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
            ) {
                // Registered before the flow starts, so no status change from the download is
                // missed.
                appUpdateManager.registerListener(installListener)
                appUpdateManager.startUpdateFlowForResult(
                    info,
                    activity,
                    AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE),
                    REQUEST_APP_UPDATE
                )
            }
        }
    }

    fun onResume() {
        // An update under way may have finished downloading while the app was away.
        appUpdateManager.appUpdateInfo.addOnSuccessListener { info ->
            if (info.installStatus() == InstallStatus.DOWNLOADED) {
                appUpdateManager.completeUpdate()
            }
        }
    }

    /**
     * After this, a download that finishes is installed only by a later onResume.
     */
    fun onDestroy() {
        appUpdateManager.unregisterListener(installListener)
    }

    companion object {
        /**
         * Request code handed to the update flow. Keep it distinct from other request codes the
         * activity uses.
         */
        private const val REQUEST_APP_UPDATE = 1002
    }
}
