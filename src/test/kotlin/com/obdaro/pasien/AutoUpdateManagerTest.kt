/*
 * Drives AutoUpdateManager against the Play Core library's FakeAppUpdateManager under Robolectric
 * and idles the main looper after each step so the fake's queued task listeners run before
 * anything is asserted. The first test checks that no update flow starts while none is available,
 * then that an available flexible update opens the confirmation dialog and, once downloaded,
 * reaches the install screen. The second checks that a download finishing after onDestroy is left
 * alone until a later manager's onResume completes it.
 */
package com.obdaro.pasien

import android.os.Looper
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Play Store stand-in is the library's own FakeAppUpdateManager. */
@RunWith(RobolectricTestRunner::class)
class AutoUpdateManagerTest {
    private val activity = launchApp().get()
    private val store = FakeAppUpdateManager(activity)

    /**
     * The fake delivers appUpdateInfo results through the main looper, so without idling here no
     * success listener would have run yet.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun availableUpdateIsDownloadedAndInstalled() {
        val updater = AutoUpdateManager(activity, store)
        updater.checkForUpdate()
        idle()
        assertFalse(store.isConfirmationDialogVisible)

        store.setUpdateAvailable(27)
        updater.checkForUpdate()
        idle()
        assertTrue(store.isConfirmationDialogVisible)
        store.userAcceptsUpdate()
        store.downloadStarts()
        store.downloadCompletes()
        idle()
        assertTrue(store.isInstallSplashScreenVisible)
    }

    @Test
    fun downloadFinishedAfterDestroyIsInstalledOnResume() {
        store.setUpdateAvailable(27)
        val first = AutoUpdateManager(activity, store)
        first.checkForUpdate()
        idle()
        store.userAcceptsUpdate()
        store.downloadStarts()
        // Unregistering before the download completes means completeUpdate can only come from the
        // new manager's onResume, not from the old install listener.
        first.onDestroy()
        store.downloadCompletes()
        idle()
        assertFalse(store.isInstallSplashScreenVisible)

        AutoUpdateManager(activity, store).onResume()
        idle()
        assertTrue(store.isInstallSplashScreenVisible)
    }
}
