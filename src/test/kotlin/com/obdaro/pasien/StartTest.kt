package com.obdaro.pasien

import android.app.NotificationManager
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherStartShowsHomePage() {
        val activity = launchApp().get()
        val manager = activity.getSystemService(NotificationManager::class.java)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("rspm_notifications").importance)
        val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0)
        val webView = (root as SwipeRefreshLayout).let { r -> (0 until r.childCount).map(r::getChildAt).filterIsInstance<WebView>().single() }
        assertTrue(webView.settings.userAgentString.endsWith(" RSPMAndroid/2.6"))
        println("WebView loaded: " + shadowOf(webView).lastLoadedUrl)
        assertEquals("https://klinik-sentosa.example/pasienrspm/index.php?act=HomeUser", shadowOf(webView).lastLoadedUrl)
    }
}
