/*
 * Checks a plain launcher start: a high-importance notification channel is created, notification
 * permission is requested, the WebView's user agent gets the app suffix, the update check runs on
 * both start and resume, and the home page loads.
 */
package com.obdaro.pasien

import android.Manifest
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherStartShowsHomePage() {
        val activity = launchApp().get()
        val channel = activity.getSystemService(NotificationManager::class.java).getNotificationChannel("rspm_notifications")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        // lastRequestedPermission holds the activity's most recent permission request.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertTrue(activity.webView.settings.userAgentString.endsWith(" RSPMAndroid/2.6"))
        // Start and resume each ask the real Play library for an update; with no Play Store here it logs an error.
        assertEquals(2, ShadowLog.getLogsForTag("PlayCore").count { it.msg.contains("AppUpdateService : onError(-9)") })
        // Printed only to make the test output easier to read.
        println("WebView loaded: " + activity.loaded)
        assertEquals(HOME, activity.loaded)
    }
}
