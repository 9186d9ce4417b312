/*
 * Launches the app with intents shaped like a tapped notification and checks which URL the WebView
 * loads. Relative targets resolve against the portal, http becomes https and a www host is
 * accepted, while targets off the portal fall back to the home page. The intent's data wins over
 * target_url, which wins over url, and intents sent to a running activity load only valid targets.
 * Manifest meta-data for Firebase's default channel and icon is also checked.
 */
package com.obdaro.pasien

import android.content.pm.PackageManager
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    /**
     * A new activity is launched for each call, so earlier targets cannot affect the result.
     */
    private fun openedBy(vararg extras: Pair<String, String>) = launchApp(launchIntent(*extras)).get().loaded

    @Test
    fun notificationOpensItsPortalPage() {
        assertEquals("${PORTAL}index.php?act=Hasil", openedBy("target_url" to "index.php?act=Hasil"))
        assertEquals("https://www.klinik-sentosa.example/pasienrspm/pages/lab.php?id=7",
            openedBy("target_url" to "http://www.klinik-sentosa.example/pasienrspm/pages/lab.php?id=7"))
    }

    @Test
    fun firebaseShowsBackgroundPushesOnTheAppsChannelWithItsIcon() {
        val context = RuntimeEnvironment.getApplication()
        val meta = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        assertEquals("rspm_notifications", meta.getString("com.google.firebase.messaging.default_notification_channel_id"))
        assertEquals(R.drawable.ic_notification_rspm, meta.getInt("com.google.firebase.messaging.default_notification_icon"))
        assertNotNull(context.getDrawable(R.drawable.ic_notification_rspm))
    }

    @Test
    fun targetOffThePortalFallsBackHome() {
        // A path that merely begins with the portal's characters, another host, or a javascript:
        // URL is rejected and the home page loads instead.
        assertEquals(HOME, openedBy("target_url" to "https://klinik-sentosa.example/pasienrspmX/page.php"))
        assertEquals(HOME, openedBy("url" to "https://elsewhere.example/pasienrspm/index.php"))
        assertEquals(HOME, openedBy("url" to "javascript:alert(1)"))
    }

    @Test
    fun dataComesBeforeTargetUrlBeforeUrl() {
        assertEquals("${PORTAL}b", openedBy("target_url" to "${PORTAL}b", "url" to "${PORTAL}c"))
        val intent = launchIntent("target_url" to "${PORTAL}b").setData(Uri.parse("${PORTAL}a"))
        assertEquals("${PORTAL}a", launchApp(intent).get().loaded)
    }

    @Test
    fun tapWhileOpenLoadsGoodTargetAndIgnoresBadOne() {
        val app = launchApp()
        // newIntent delivers the intent to the running activity; a rejected target leaves the
        // previous page loaded rather than going home.
        app.newIntent(launchIntent("url" to "index.php?act=Jadwal"))
        assertEquals("${PORTAL}index.php?act=Jadwal", app.get().loaded)
        app.newIntent(launchIntent("url" to "https://klinik-sentosa.example/other/"))
        assertEquals("${PORTAL}index.php?act=Jadwal", app.get().loaded)
    }
}
