package com.obdaro.pasien

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

const val HOME = "https://klinik-sentosa.example/pasienrspm/index.php?act=HomeUser"
const val PORTAL = "https://klinik-sentosa.example/pasienrspm/"

/** The launcher's intent, which a tapped notification also carries, with the push's data keys as extras. */
fun launchIntent(vararg extras: Pair<String, String>): Intent {
    val context = RuntimeEnvironment.getApplication()
    return context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        .apply { extras.forEach { (key, value) -> putExtra(key, value) } }
}

/** Starts the app as Android does: the manifest's FirebaseInitProvider, then the activity that the intent resolves to. */
fun launchApp(intent: Intent = launchIntent()): ActivityController<Activity> {
    val context = RuntimeEnvironment.getApplication()
    // A fixed ANDROID_ID makes scripts carry device-1 as the device id, which the tests match.
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
    // Initialises Firebase before any activity code runs, as the manifest's provider does on a
    // device.
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.obdaro.pasien.firebaseinitprovider")
    // Resolving through the package manager follows the manifest, so the tests name no activity
    // class.
    val activity = context.packageManager.resolveActivity(intent, 0)!!.activityInfo
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(activity.name) as Class<Activity>
    // setup runs create, start and resume, so the update check in onResume runs too.
    return Robolectric.buildActivity(cls, intent).setup()
}

/**
 * Assumes the SwipeRefreshLayout is the content root's first child. webView then requires exactly
 * one WebView inside it, or single() throws.
 */
val Activity.swipeRefresh get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as SwipeRefreshLayout

val Activity.webView get() = swipeRefresh.let { root -> (0 until root.childCount).map(root::getChildAt).filterIsInstance<WebView>().single() }

/**
 * The same file name and mode the app reads its preferences from.
 */
val Activity.prefs get() = getSharedPreferences("rspm", Activity.MODE_PRIVATE)

/**
 * Holds only the latest loadUrl. A later load replaces it.
 */
val Activity.loaded: String? get() = shadowOf(webView).lastLoadedUrl

val Activity.lastScript: String? get() = shadowOf(webView).lastEvaluatedJavascript

/** Asks the WebView's client about a link, as the WebView does when the page follows it. */
@Suppress("DEPRECATION")
fun Activity.follow(url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)

/** Tells the WebView's client that a page has finished, as the WebView does. */
fun Activity.finishPage(url: String) = shadowOf(webView).webViewClient.onPageFinished(webView, url)
