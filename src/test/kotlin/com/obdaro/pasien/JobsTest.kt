/*
 * Exercises the activity's WebView wiring by calling its client, refresh listener, JavaScript
 * bridge and download listener directly through Robolectric shadows. It then reads the results
 * back from the shadow WebView's last loaded URL and last evaluated script, from started
 * activities, toasts, DownloadManager requests and RecordingPrintManager. RecordingPrintManager
 * takes the place of PrintManager.print, so a print job's name and attributes can be read after
 * the call. JUnit builds a new instance for each test, so every test starts with a freshly
 * launched app.
 */
package com.obdaro.pasien

import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.webkit.CookieManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/** The host's stand-in for the print service, which Robolectric lacks: it records the job. */
@Implements(PrintManager::class)
class RecordingPrintManager {
    /**
     * Robolectric sends PrintManager.print calls here; only the name and attributes are kept, and
     * null is returned because the tests read nothing else.
     */
    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
        printed = printJobName to attributes
        return null
    }

    companion object {
        /**
         * Lives in the companion so the test can read it after the shadow instance is gone;
         * nothing resets it between tests, and only the print test reads it.
         */
        var printed: Pair<String, PrintAttributes?>? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingPrintManager::class])
class JobsTest {
    private val activity = launchApp().get()
    private val page = "${PORTAL}index.php?act=Hasil"

    @Test
    fun linksStayInTheWebViewOrGoToAnotherApp() {
        // Returning false lets the WebView load the portal page itself; true means the client
        // handled the link. The http portal link is loaded as https, an outside https link still
        // opens in the WebView, and tel: starts an ACTION_VIEW activity, compared through toUri
        // because Intent has no value equality.
        assertFalse(activity.follow(page))
        assertTrue(activity.follow("http://klinik-sentosa.example/pasienrspm/pages/lab.php"))
        assertEquals("${PORTAL}pages/lab.php", activity.loaded)
        assertTrue(activity.follow("https://maps.example/route"))
        assertEquals("https://maps.example/route", activity.loaded)
        assertTrue(activity.follow("tel:0211234"))
        assertEquals(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("tel:0211234")).toUri(0),
            shadowOf(activity).nextStartedActivity.toUri(0))
    }

    @Test
    fun otherSchemesAreSwallowedAndMissingAppsDoNotCrash() {
        // Setup may already have started activities, so they are cleared first;
        // checkActivities(true) makes a start with no matching handler throw, so mailto and intent
        // links must be consumed without crashing, start nothing, and leave the home page as the
        // last load.
        shadowOf(activity).clearNextStartedActivities()
        shadowOf(activity.application).checkActivities(true)
        assertTrue(activity.follow("mailto:admin@klinik-sentosa.example"))
        assertTrue(activity.follow("intent://scan#Intent;end"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(HOME, activity.loaded)
    }

    @Test
    fun pullReloadsAndSpinnerFollowsPageLoad() {
        // SwipeRefreshLayout has no getter for its listener, so reflection reads the private
        // mListener field, which ties the test to that library field name.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(activity.swipeRefresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
        shadowOf(activity.webView).webViewClient.onPageStarted(activity.webView, page, null)
        assertTrue(activity.swipeRefresh.isRefreshing)
        activity.finishPage(page)
        assertFalse(activity.swipeRefresh.isRefreshing)
    }

    @Test
    @Suppress("DEPRECATION")
    fun backGoesBackInHistoryThenClosesTheApp() {
        // Robolectric's WebView keeps no history of its own: the two pages the user has seen.
        listOf(HOME, page).forEach(shadowOf(activity.webView)::pushEntryToHistory)
        // With two history entries the first back press goes back a page; the second, with history
        // used up, finishes the activity.
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun portalPageIssuesOneTokenAndLoginPageOffersItForRestore() {
        // Finishing a portal page injects a script that issues a token for the device ID set by
        // launchApp; finishing it again must not call the token API a second time.
        activity.finishPage(page)
        assertTrue(activity.lastScript!!.contains("fd.append('action','issue');"))
        assertTrue(activity.lastScript!!.contains("var deviceId = \"device-1\";"))
        activity.finishPage(page)
        assertFalse(activity.lastScript!!.contains("persistent_auth_api.php"))

        // Only a stored token makes the login page's script try to restore it.
        activity.prefs.edit().putString("persistent_auth_token", "kept").commit()
        activity.finishPage("${PORTAL}index.php?act=LoginPasien")
        assertTrue(activity.lastScript!!.contains("fd.append('action','restore');"))
        assertTrue(activity.lastScript!!.contains("var token = \"kept\";"))
    }

    @Test
    fun noTokenIsIssuedOrRestoredOffThePortalOrWithoutOne() {
        // Same path on another host counts as off the portal, and the login page with no stored
        // token restores nothing.
        activity.finishPage("https://maps.example/pasienrspm/index.php")
        assertFalse(activity.lastScript!!.contains("persistent_auth_api.php"))
        activity.finishPage("${PORTAL}index.php?act=LoginPasien")
        assertFalse(activity.lastScript!!.contains("persistent_auth_api.php"))
    }

    @Test
    fun pushTokenIsPostedFromPortalPages() {
        // Both tokens are stored, and the script must post the push token with the device ID and
        // the persistent token to a path relative to the portal host.
        activity.prefs.edit().putString("persistent_auth_token", "kept").putString("fcm_token", "fcm-1").commit()
        activity.finishPage(page)
        val script = activity.lastScript!!
        assertTrue(script.contains("fetch('/pasienrspm/pages/fcm_token_api.php'"))
        assertTrue(script.contains("var token = \"fcm-1\";") && script.contains("var deviceId = \"device-1\";"))
        assertTrue(script.contains("var persistentToken = \"kept\";") && script.contains("fd.append('persistent_token',persistentToken)"))
    }

    @Test
    fun pushTokenIsNotPostedWithoutOneOrOffThePortal() {
        activity.prefs.edit().putString("persistent_auth_token", "kept").commit()
        activity.finishPage(page)
        assertFalse(activity.lastScript!!.contains("fcm_token_api.php"))
        // The push token is stored only now, so the first finish shows that having no push token
        // posts nothing; after an outside URL is loaded, finishing the portal URL still posts
        // nothing, so the page the WebView last loaded counts and not only the URL passed in.
        activity.prefs.edit().putString("fcm_token", "fcm-1").commit()
        activity.webView.loadUrl("https://maps.example/")
        activity.finishPage(page)
        assertFalse(activity.lastScript!!.contains("fcm_token_api.php"))
    }

    @Test
    fun pagePrintsThroughTheBridgeInA4() {
        // The bridge is registered under the name RSPMAndroid; printPage is called by reflection
        // as page script would call it, and the looper is idled so any work posted to the main
        // thread runs before the recorded job is read.
        val bridge = shadowOf(activity.webView).getJavascriptInterface("RSPMAndroid")
        bridge.javaClass.getMethod("printPage").invoke(bridge)
        shadowOf(Looper.getMainLooper()).idle()
        val (name, attributes) = RecordingPrintManager.printed!!
        assertEquals("Hasil Pemeriksaan KS", name)
        assertEquals(PrintAttributes.MediaSize.ISO_A4, attributes!!.mediaSize)
    }

    @Test
    fun resultDownloadsAsPdfWithCookiesAndUserAgent() {
        val url = "${PORTAL}pages/hasil.php?id=7"
        CookieManager.getInstance().setCookie(url, "PHPSESSID=abc")
        // The mime type passed is null, yet the request must still be typed as PDF, carry the
        // session cookie from CookieManager and the given user agent, and be saved as a .pdf file
        // under Downloads.
        shadowOf(activity.webView).downloadListener.onDownloadStart(url, "UA/1", "attachment", null, 0)
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(manager.getRequest(0))
        assertEquals(url, request.uri.toString())
        assertTrue(request.requestHeaders.contains(android.util.Pair("Cookie", "PHPSESSID=abc")))
        assertTrue(request.requestHeaders.contains(android.util.Pair("User-Agent", "UA/1")))
        assertEquals("application/pdf", request.mimeType)
        val destination = request.destination.path!!
        assertTrue(destination.contains(Environment.DIRECTORY_DOWNLOADS) && destination.endsWith(".pdf"))
        assertEquals("PDF sedang diunduh", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun blobDownloadOnlyShowsThePrintHint() {
        // A blob URL exists only inside the page, so no DownloadManager request is made and the
        // user is shown the print hint instead.
        shadowOf(activity.webView).downloadListener.onDownloadStart("blob:${PORTAL}x", "UA/1", "", "application/pdf", 0)
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager::class.java)).requestCount)
        assertEquals("Gunakan menu cetak lalu pilih Simpan sebagai PDF", ShadowToast.getTextOfLatestToast())
    }
}
