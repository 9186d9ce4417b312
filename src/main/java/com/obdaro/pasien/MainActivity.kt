/*
 * Hosts a patient web portal inside one WebView wrapped in a pull-to-refresh layout, and connects
 * it to native Android features. Navigation is filtered through normalizeWebUrl and
 * handleNavigation, so portal URLs are kept to HTTPS pages under /pasienrspm on the two portal
 * hosts, and notification intents are resolved to the same kind of URL. After a portal page
 * finishes loading, injected scripts call the portal's persistent-auth and FCM token endpoints
 * with the page's cookies. They report each result back through the RSPMPersistentAuth web message
 * listener, which stores or clears the persistent token in the "rspm" shared preferences. Logout
 * links are intercepted so the token is revoked first, and window.print and downloads are routed
 * to PrintManager and DownloadManager.
 */
package com.obdaro.pasien

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

/**
 * All state lives in the WebView, in the "rspm" preferences file (keys fcm_token and
 * persistent_auth_token) and in two in-memory flags that coordinate the asynchronous script round
 * trips.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before configureWebView and the message listener use it.
     */
    private lateinit var webView: WebView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    /**
     * Built on first use in onCreate with this activity as its context; onResume and onDestroy
     * forward the lifecycle calls to it.
     */
    private val autoUpdateManager by lazy { AutoUpdateManager(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The channel is created before any notification can be posted; the permission request
        // only does something on Android 13 and later.
        createNotificationChannel()
        requestNotificationPermission()

        // The WebView is the refresh layout's only child, so the swipe gesture applies to the web
        // page and calls reload; onPageFinished turns the spinner off again.
        swipeRefresh = SwipeRefreshLayout(this)
        webView = WebView(this)
        swipeRefresh.addView(webView)

        setContentView(swipeRefresh)
        // configureWebView and the listener must be in place before the first loadUrl, so the
        // bridge, clients and the window.RSPMPersistentAuth object exist for the first page.
        configureWebView()
        setupPersistentAuthMessageListener()

        swipeRefresh.setOnRefreshListener {
            webView.reload()
        }

        // A notification launch can open a specific portal page; resolveNotificationUrl returns
        // null for anything off the portal, which falls back to the home URL.
        val initialUrl = resolveNotificationUrl(intent) ?: WEB_URL
        webView.loadUrl(initialUrl)

        autoUpdateManager.checkForUpdate()

        // The token is cached first because registerFcmTokenWithWebApp reads it from preferences;
        // if the current page is not a portal page, registration is skipped here and happens later
        // from onPageFinished.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            getSharedPreferences("rspm", MODE_PRIVATE).edit().putString("fcm_token", token).apply()
            if (::webView.isInitialized) {
                registerFcmTokenWithWebApp(webView)
            }
        }

        // Back walks through WebView history first and closes the activity only when there is no
        // history left.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        finish()
                    }
                }
            }
        )
    }

    override fun onResume() {
        super.onResume()
        autoUpdateManager.onResume()
    }

    override fun onDestroy() {
        autoUpdateManager.onDestroy()
        super.onDestroy()
    }

    /**
     * Runs when the activity is already open and a new notification tap arrives; a missing or
     * non-portal URL leaves the current page as it is.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val targetUrl = resolveNotificationUrl(intent)
        if (targetUrl != null) {
            webView.loadUrl(targetUrl)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadsImagesAutomatically = true
            // Scripts may call window.open, but multiple windows are off;
            // installPrintCompatibility also replaces window.open so that it navigates this same
            // view.
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(false)
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false

            // The default agent string is kept and a marker is appended, so every request from
            // this view carries both.
            userAgentString = "$userAgentString RSPMAndroid/2.6"
        }

        // The injected fetch calls use credentials 'same-origin' and depend on the WebView's
        // cookies; downloadFile also copies cookies from this store.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        // Exposes printPage to page scripts as window.RSPMAndroid.printPage, which the
        // window.print override calls.
        webView.addJavascriptInterface(PrintBridge(), "RSPMAndroid")
        webView.webChromeClient = object : WebChromeClient() {}

        webView.webViewClient = object : WebViewClient() {
            // Returning true cancels the WebView's own load; handleNavigation then loads a
            // rewritten URL itself, hands the link to another app or drops it.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return handleNavigation(view, request.url)
            }

            @Deprecated("Compatible with older Android WebView versions")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return handleNavigation(view, Uri.parse(url))
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // The spinner shows during every page load until onPageFinished hides it.
                swipeRefresh.isRefreshing = true
            }

            override fun onPageFinished(view: WebView, url: String) {
                swipeRefresh.isRefreshing = false

                // Runs on every page, not only portal pages; the script guards itself with a
                // per-document window flag.
                installPrintCompatibility(view)

                // The auth and FCM scripts fetch relative portal paths with same-origin cookies,
                // so they only run on portal pages.
                if (!isInternalWebUrl(url)) {
                    return
                }

                // On the login page a stored token is used to restore the session; on any other
                // portal page the app makes sure it has a token and then registers the FCM token.
                if (isLoginUrl(url)) {
                    restorePersistentLogin(view)
                } else {
                    ensurePersistentAuthThenRegisterFcm(view)
                }
            }
        }

        // Every download goes to downloadFile; the content-length argument is ignored.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            downloadFile(url, userAgent, contentDisposition, mimetype)
        }
    }


    /**
     * Registers the receiver for the results posted by the three injected scripts. Without
     * WEB_MESSAGE_LISTENER support nothing is registered; the scripts check for
     * window.RSPMPersistentAuth and post nothing when it is absent.
     */
    private fun setupPersistentAuthMessageListener() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            return
        }

        // These origins decide where the listener object is injected; the callback then rechecks
        // the scheme, the host and the main frame as a second filter.
        val allowedOrigins = setOf(
            "https://klinik-sentosa.example",
            "https://www.klinik-sentosa.example",
        )

        WebViewCompat.addWebMessageListener(
            webView,
            "RSPMPersistentAuth",
            allowedOrigins,
        ) { view, message, sourceOrigin, isMainFrame, _ ->
            if (!isMainFrame || !sourceOrigin.scheme.equals("https", ignoreCase = true)) {
                return@addWebMessageListener
            }

            val allowedHosts = setOf("klinik-sentosa.example", "www.klinik-sentosa.example")
            if (sourceOrigin.host.orEmpty().lowercase() !in allowedHosts) {
                return@addWebMessageListener
            }

            // Missing or non-JSON payloads are ignored; optString and optInt default to an empty
            // string and 0, so a message without a known type matches no branch.
            val data = message.data ?: return@addWebMessageListener
            val json = runCatching { JSONObject(data) }.getOrNull() ?: return@addWebMessageListener

            val type = json.optString("type")
            val status = json.optInt("status")
            // Missing data becomes an empty object, so every opt lookup below returns its default
            // instead of throwing.
            val responseData = json.optJSONObject("data") ?: JSONObject()

            when (type) {
                "persistent_auth_issue" -> {
                    // Cleared on any issue result, success or failure, so a later page load can
                    // try issuing again.
                    persistentAuthIssueInFlight = false
                    val token = responseData.optString("token")
                    // A token is kept only when the status is 2xx, ok is true and the token has 1
                    // to 512 non-blank characters; for example, status 200 with ok false stores
                    // nothing.
                    if (status in 200..299 && responseData.optBoolean("ok") && token.isNotBlank() && token.length <= 512) {
                        getSharedPreferences("rspm", MODE_PRIVATE)
                            .edit()
                            .putString("persistent_auth_token", token)
                            .apply()
                    }
                    // Registration follows either way; with no stored token the script leaves out
                    // the persistent_token field.
                    registerFcmTokenWithWebApp(view)
                }

                "fcm_register" -> {
                    // The register endpoint may return a persistent token, which replaces the
                    // stored one under the same checks.
                    val token = responseData.optString("persistent_token")
                    if (status in 200..299 && responseData.optBoolean("ok") && token.isNotBlank() && token.length <= 512) {
                        getSharedPreferences("rspm", MODE_PRIVATE)
                            .edit()
                            .putString("persistent_auth_token", token)
                            .apply()
                    }
                }

                "persistent_auth_restore" -> {
                    // Only a 401 with ok false drops the token; any other failure, such as status
                    // 0 from a network error, keeps it for the next login-page load.
                    if (status == 401 && !responseData.optBoolean("ok")) {
                        clearPersistentAuthToken()
                    } else if (status in 200..299 && responseData.optBoolean("ok")) {
                        // Muat ulang halaman dashboard setelah cookie sesi dipulihkan
                        // oleh API persistent-auth dari origin WebView yang sama.
                        view.loadUrl("${WEB_URL}&hal=Beranda")
                    }
                }
            }
        }
    }

    /**
     * True only for https on either portal host with a portal path, and false on any parse
     * failure. For example, an http URL on the right host returns false here, while
     * normalizeWebUrl would upgrade it.
     */
    private fun isInternalWebUrl(url: String): Boolean {
        return runCatching {
            val uri = Uri.parse(url)
            val httpsHost = uri.scheme.equals("https", ignoreCase = true) && (uri.host?.equals(WEB_HOST, true) == true || uri.host?.equals(WEB_HOST_WWW, true) == true)
            httpsHost && isPortalPath(uri.path)
        }.getOrDefault(false)
    }

    /**
     * Matches "/pasienrspm" exactly or anything under "/pasienrspm/", so "/pasienrspmx" and a null
     * path are rejected.
     */
    private fun isPortalPath(path: String?): Boolean =
        path == WEB_PATH_PREFIX || path?.startsWith("$WEB_PATH_PREFIX/") == true

    /**
     * Identifies the login page by host, exact path and the act=LoginPasien query value; the
     * scheme is not checked and other query parameters are allowed.
     */
    private fun isLoginUrl(url: String): Boolean =
        runCatching {
            val uri = Uri.parse(url)
            val host = uri.host
            val loginHost = (host?.equals(WEB_HOST, true) == true) || (host?.equals(WEB_HOST_WWW, true) == true)
            loginHost && uri.path == "/pasienrspm/index.php" && uri.getQueryParameter("act") == "LoginPasien"
        }.getOrDefault(false)

    /**
     * Does nothing unless both a stored token and an Android ID exist. The script posts the token
     * from inside the page, so any cookie set by the response lands in the WebView's cookie store.
     * It then reports the status as persistent_auth_restore.
     */
    private fun restorePersistentLogin(view: WebView) {
        val token = getSharedPreferences("rspm", MODE_PRIVATE).getString("persistent_auth_token", null) ?: return
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: return
        // JSONObject.quote yields a quoted, escaped JSON string literal, which the script reads as
        // a JavaScript string.
        val jsToken = JSONObject.quote(token)
        val jsDeviceId = JSONObject.quote(deviceId)

        // Each run posts exactly one result: a failed fetch or a thrown error reports status 0
        // with empty data, and a body that is not JSON reports the real status with empty data.
        val js = """
            (function(){
                function postResult(status, data) {
                    if(window.RSPMPersistentAuth){
                        window.RSPMPersistentAuth.postMessage(JSON.stringify({
                            type:'persistent_auth_restore',
                            status:status,
                            data:data || {}
                        }));
                    }
                }
                try {
                    var token = $jsToken;
                    var deviceId = $jsDeviceId;
                    var fd = new URLSearchParams();
                    fd.append('action','restore');
                    fd.append('token',token);
                    fd.append('device_id',deviceId);
                    fetch('/pasienrspm/pages/persistent_auth_api.php',{
                        method:'POST',
                        credentials:'same-origin',
                        cache:'no-store',
                        headers:{'Content-Type':'application/x-www-form-urlencoded;charset=UTF-8'},
                        body:fd.toString()
                    }).then(function(r){
                        return r.json().catch(function(){ return {}; }).then(function(data){
                            postResult(r.status, data);
                        });
                    }).catch(function(){
                        postResult(0, {});
                    });
                } catch(e) {
                    postResult(0, {});
                }
            })();
        """.trimIndent()

        // The callback is null because the outcome arrives later through the web message listener.
        view.evaluateJavascript(js, null)
    }

    /**
     * Removes only the persistent token; the cached FCM token stays.
     */
    private fun clearPersistentAuthToken() {
        getSharedPreferences("rspm", MODE_PRIVATE)
            .edit()
            .remove("persistent_auth_token")
            .apply()
    }


    /**
     * With a stored token, registration runs now; otherwise a token is requested first, and
     * registration happens when the issue result reaches the listener.
     */
    private fun ensurePersistentAuthThenRegisterFcm(view: WebView) {
        val existingToken = getSharedPreferences("rspm", MODE_PRIVATE)
            .getString("persistent_auth_token", null)

        if (!existingToken.isNullOrBlank()) {
            registerFcmTokenWithWebApp(view)
            return
        }

        issuePersistentLoginIfNeeded(view)
    }

    /**
     * Set while an issue request is pending, so repeated page loads don't start parallel issue
     * requests; the persistent_auth_issue handler clears it.
     */
    private var persistentAuthIssueInFlight = false

    /**
     * Rechecks the token because one may have been stored since the last read; while a request is
     * pending and no token exists, it returns without registering.
     */
    private fun issuePersistentLoginIfNeeded(view: WebView) {
        val existingToken = getSharedPreferences("rspm", MODE_PRIVATE)
            .getString("persistent_auth_token", null)

        if (!existingToken.isNullOrBlank() || persistentAuthIssueInFlight) {
            if (!existingToken.isNullOrBlank()) registerFcmTokenWithWebApp(view)
            return
        }

        // Returns before the flag is set when there is no Android ID, so no request is left marked
        // as pending.
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: return
        val jsDeviceId = JSONObject.quote(deviceId)
        persistentAuthIssueInFlight = true

        // Uses the same reporting scheme as the restore script, tagged persistent_auth_issue; it
        // sends only the device ID along with the page's cookies.
        val js = """
            (function(){
                function postResult(status, data) {
                    if(window.RSPMPersistentAuth){
                        window.RSPMPersistentAuth.postMessage(JSON.stringify({
                            type:'persistent_auth_issue',
                            status:status,
                            data:data || {}
                        }));
                    }
                }
                try {
                    var deviceId = $jsDeviceId;
                    var fd = new URLSearchParams();
                    fd.append('action','issue');
                    fd.append('device_id',deviceId);
                    fetch('/pasienrspm/pages/persistent_auth_api.php',{
                        method:'POST',
                        credentials:'same-origin',
                        cache:'no-store',
                        headers:{'Content-Type':'application/x-www-form-urlencoded;charset=UTF-8'},
                        body:fd.toString()
                    }).then(function(r){
                        return r.json().catch(function(){ return {}; }).then(function(data){
                            postResult(r.status, data);
                        });
                    }).catch(function(){
                        postResult(0, {});
                    });
                } catch(e) {
                    postResult(0, {});
                }
            })();
        """.trimIndent()

        view.evaluateJavascript(js, null)
    }

    /**
     * Skips non-portal pages and runs only once an FCM token is cached, so both the Firebase
     * listener and onPageFinished call it and whichever comes last does the work. A missing
     * Android ID or persistent token is sent as an empty string, and the script leaves out
     * persistent_token when it is empty.
     */
    private fun registerFcmTokenWithWebApp(view: WebView) {
        // view.url is the page currently shown, so a call from the Firebase callback while a
        // non-portal page is open does nothing.
        if (!isInternalWebUrl(view.url.orEmpty())) return
        val token = getSharedPreferences("rspm", MODE_PRIVATE).getString("fcm_token", null) ?: return
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val persistentToken = getSharedPreferences("rspm", MODE_PRIVATE).getString("persistent_auth_token", null).orEmpty()
        val jsToken = JSONObject.quote(token)
        val jsDeviceId = JSONObject.quote(deviceId)
        val jsPersistentToken = JSONObject.quote(persistentToken)

        // Reports as fcm_register; the listener's fcm_register branch may store a persistent token
        // taken from the response.
        val js = """
            (function(){
                function postResult(status, data) {
                    if(window.RSPMPersistentAuth){
                        window.RSPMPersistentAuth.postMessage(JSON.stringify({
                            type:'fcm_register',
                            status:status,
                            data:data || {}
                        }));
                    }
                }
                try {
                    var token = $jsToken;
                    var deviceId = $jsDeviceId;
                    var persistentToken = $jsPersistentToken;
                    var fd = new URLSearchParams();
                    fd.append('action','register');
                    fd.append('token',token);
                    fd.append('platform','android');
                    fd.append('app_version','1.0.3');
                    fd.append('device_id',deviceId);
                    if (persistentToken) fd.append('persistent_token',persistentToken);
                    fetch('/pasienrspm/pages/fcm_token_api.php',{
                        method:'POST',
                        credentials:'same-origin',
                        cache:'no-store',
                        headers:{'Content-Type':'application/x-www-form-urlencoded;charset=UTF-8'},
                        body:fd.toString()
                    }).then(function(response){
                        return response.json().catch(function(){ return {}; }).then(function(data){
                            postResult(response.status, data);
                        });
                    }).catch(function(){
                        postResult(0, {});
                    });
                } catch(e) {
                    postResult(0, {});
                }
            })();
        """.trimIndent()
        view.evaluateJavascript(js, null)
    }

    /**
     * Mengganti window.open dan window.print di halaman: window.open membuka
     * URL di WebView yang sama, window.print diteruskan ke PrintManager
     * melalui jembatan RSPMAndroid.
     */
    private fun installPrintCompatibility(view: WebView) {
        val js = """
            (function(){
                try {
                    // Install only once per document. Do not intercept generic
                    // clicks: the radiology page may first navigate to its own
                    // print document, and printing too early prints the previous
                    // page (for example, the lab history page).
                    if (window.__rspmPrintFixInstalled) return;
                    window.__rspmPrintFixInstalled = true;

                    window.open = function(url){
                        if (url && url !== 'about:blank') {
                            window.location.href = url;
                        }
                        return window;
                    };

                    window.print = function(){
                        if (window.RSPMAndroid && window.RSPMAndroid.printPage) {
                            window.RSPMAndroid.printPage();
                        }
                    };
                } catch(e) {
                    console.warn('KS print compatibility error', e);
                }
            })();
        """.trimIndent()
        // No result is read back; the overrides apply from the moment this runs, so calls made
        // while the page was still loading used the page's own functions.
        view.evaluateJavascript(js, null)
    }

    /**
     * Portal URLs are allowed, upgraded to https or intercepted for logout; other http(s) URLs are
     * loaded into this same view with loadUrl, which does not call back into this method. Tel,
     * mailto and geo links go to another app, and every other scheme is blocked. Returning false
     * lets the WebView continue the original load.
     */
    private fun handleNavigation(view: WebView, uri: Uri): Boolean {
        val rawUrl = uri.toString()
        val normalized = normalizeWebUrl(rawUrl)

        if (normalized != null) {
            // logoutNavigationInProgress lets the revoke script's own navigation to the logout URL
            // through once and is then cleared, so every later logout link revokes again.
            if (isLogoutUrl(normalized) && !logoutNavigationInProgress) {
                revokePersistentLoginThenLogout(view, normalized)
                return true
            }
            if (isLogoutUrl(normalized)) logoutNavigationInProgress = false

            if (normalized != rawUrl) {
                view.loadUrl(normalized)
                return true
            }
            return false
        }

        if (uri.scheme.equals("http", true) || uri.scheme.equals("https", true)) {
            view.loadUrl(rawUrl)
            return true
        }

        if (uri.scheme.equals("tel", true) || uri.scheme.equals("mailto", true) || uri.scheme.equals("geo", true)) {
            // runCatching covers the case where no app can handle the intent; the link is blocked
            // either way.
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
        }
        // Any scheme not matched above is blocked by returning true without loading anything.
        return true
    }

    /**
     * Matches the logout page on either portal host regardless of scheme or query.
     */
    private fun isLogoutUrl(url: String): Boolean =
        runCatching {
            val uri = Uri.parse(url)
            val host = uri.host
            val sameHost = (host?.equals(WEB_HOST, true) == true) || (host?.equals(WEB_HOST_WWW, true) == true)
            sameHost && uri.path == "/pasienrspm/pages/logout.php"
        }.getOrDefault(false)

    private var logoutNavigationInProgress = false

    /**
     * The local token is removed before any network call, so the device forgets it even if the
     * revoke request fails. With a token and a device ID, the script revokes the token on the
     * server, posts the device and FCM token to logout, and only then navigates to the logout URL;
     * without them it navigates directly.
     */
    private fun revokePersistentLoginThenLogout(view: WebView, logoutUrl: String) {
        val prefs = getSharedPreferences("rspm", MODE_PRIVATE)
        val token = prefs.getString("persistent_auth_token", null)
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        prefs.edit().remove("persistent_auth_token").apply()

        if (token.isNullOrBlank() || deviceId.isNullOrBlank()) {
            view.loadUrl(logoutUrl)
            return
        }

        val jsToken = JSONObject.quote(token)
        val jsDeviceId = JSONObject.quote(deviceId)
        val jsLogoutUrl = JSONObject.quote(logoutUrl)
        val jsFcmToken = JSONObject.quote(prefs.getString("fcm_token", null).orEmpty())
        // loadUrl above does not pass through handleNavigation; the script's navigation does.
        logoutNavigationInProgress = true

        // Each request's failure is swallowed with catch and finally, so the navigation to the
        // logout URL happens whether the revoke and logout requests succeed or fail.
        val js = """
            (function(){
                try {
                    var fd = new URLSearchParams();
                    fd.append('action','revoke');
                    fd.append('token',$jsToken);
                    fd.append('device_id',$jsDeviceId);
                    fetch('/pasienrspm/pages/persistent_auth_api.php',{
                        method:'POST',
                        credentials:'same-origin',
                        cache:'no-store',
                        headers:{'Content-Type':'application/x-www-form-urlencoded;charset=UTF-8'},
                        body:fd.toString()
                    }).catch(function(){}).finally(function(){
                        var logoutFd = new URLSearchParams();
                        logoutFd.append('device_id',$jsDeviceId);
                        logoutFd.append('fcm_token',$jsFcmToken);
                        fetch('/pasienrspm/pages/logout.php',{
                            method:'POST',
                            credentials:'same-origin',
                            cache:'no-store',
                            headers:{'Content-Type':'application/x-www-form-urlencoded;charset=UTF-8'},
                            body:logoutFd.toString()
                        }).catch(function(){}).finally(function(){
                            window.location.href = $jsLogoutUrl;
                        });
                    });
                } catch(e) {
                    window.location.href = $jsLogoutUrl;
                }
            })();
        """.trimIndent()
        view.evaluateJavascript(js, null)
    }

    private fun downloadFile(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?) {
        // blob: URLs exist only inside the page, so DownloadManager cannot fetch them; the user is
        // pointed to printing to PDF instead.
        if (url.startsWith("blob:", true)) {
            Toast.makeText(this, "Gunakan menu cetak lalu pilih Simpan sebagai PDF", Toast.LENGTH_LONG).show()
            return
        }

        val request = DownloadManager.Request(Uri.parse(url)).apply {
            // Every download is saved with a .pdf name and defaults to application/pdf when the
            // page gives no type; the millisecond timestamp keeps the file names apart.
            setMimeType(mimeType ?: "application/pdf")
            addRequestHeader("User-Agent", userAgent ?: webView.settings.userAgentString)
            // The WebView's cookies are copied so the download runs in the same session; an empty
            // header is sent when there are none.
            addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url).orEmpty())
            setTitle("Hasil Pemeriksaan KS")
            setDescription("Mengunduh dokumen hasil pemeriksaan")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                "hasil-pemeriksaan-${System.currentTimeMillis()}.pdf"
            )
        }

        val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        // enqueue returns at once; progress and completion appear in the system notification.
        manager.enqueue(request)
        Toast.makeText(this, "PDF sedang diunduh", Toast.LENGTH_SHORT).show()
    }

    /**
     * Checks the intent data first, then the target_url extra, then the url extra. A value
     * starting with index.php is prefixed with the portal base, so "index.php?act=X" becomes
     * WEB_BASE followed by that string; the result must then pass normalizeWebUrl or null is
     * returned.
     */
    private fun resolveNotificationUrl(intent: Intent?): String? {
        if (intent == null) return null

        val rawUrl = intent.data?.toString()
            ?: intent.getStringExtra("target_url")
            ?: intent.getStringExtra("url")
            ?: return null

        val candidate = if (rawUrl.startsWith("index.php", ignoreCase = true)) {
            "$WEB_BASE$rawUrl"
        } else {
            rawUrl
        }

        return normalizeWebUrl(candidate)
    }

    /**
     * Returns the URL only when its host, ignoring case, is a portal host and its path is a portal
     * path. An https URL is returned unchanged, an http URL is upgraded to https keeping host,
     * path and query, and any other scheme or a parse failure yields null.
     */
    private fun normalizeWebUrl(rawUrl: String?): String? {
        if (rawUrl.isNullOrBlank()) return null

        val uri = runCatching { Uri.parse(rawUrl) }.getOrNull() ?: return null
        val host = uri.host?.lowercase() ?: return null
        val path = uri.path ?: ""
        val hostAllowed = host == WEB_HOST || host == WEB_HOST_WWW
        // Only "/pasienrspm" and paths below "/pasienrspm/" on the two allowed hosts pass this
        // check, the same path rule as isInternalWebUrl.
        if (!hostAllowed || !isPortalPath(path)) return null

        return when (uri.scheme?.lowercase()) {
            "https" -> uri.toString()
            "http" -> uri.buildUpon().scheme("https").build().toString()
            else -> null
        }
    }

    /**
     * printPage is called on a WebView background thread, so the work is posted to the UI thread,
     * where the WebView may be used.
     */
    private inner class PrintBridge {
        @JavascriptInterface
        fun printPage() {
            runOnUiThread {
                val printManager = getSystemService(PRINT_SERVICE) as PrintManager
                val jobName = "Hasil Pemeriksaan KS"
                // Prints the document currently shown, which is why printing must wait until the
                // page has navigated to its print document.
                val adapter = webView.createPrintDocumentAdapter(jobName)
                // A4 with no minimum margins is only the starting setting; the print dialog can
                // still change it.
                val attributes = PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build()
                printManager.print(jobName, adapter, attributes)
            }
        }
    }

    private fun requestNotificationPermission() {
        // On Android 13 and later this asks for POST_NOTIFICATIONS while it is not granted;
        // earlier versions need no runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    REQUEST_NOTIFICATION_PERMISSION
                )
            }
        }
    }

    private fun createNotificationChannel() {
        // Runs on every onCreate; creating a channel again with the same ID does not add a
        // duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifikasi penting pasien Klinik Sentosa"
                enableVibration(true)
                setShowBadge(true)
            }

            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    /**
     * The host and path checks use WEB_HOST, WEB_HOST_WWW and WEB_PATH_PREFIX, while the message
     * listener repeats the same hosts as literals, so both places must change together.
     */
    companion object {
        private const val WEB_URL = "https://klinik-sentosa.example/pasienrspm/index.php?act=HomeUser"
        private const val WEB_BASE = "https://klinik-sentosa.example/pasienrspm/"
        private const val WEB_HOST = "klinik-sentosa.example"
        private const val WEB_HOST_WWW = "www.klinik-sentosa.example"
        private const val WEB_PATH_PREFIX = "/pasienrspm"
        private const val CHANNEL_ID = "rspm_notifications"
        private const val CHANNEL_NAME = "Notifikasi Klinik Sentosa"
        private const val REQUEST_NOTIFICATION_PERMISSION = 1001
    }
}
