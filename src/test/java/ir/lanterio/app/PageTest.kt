package ir.lanterio.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import ir.lanterio.stubs.ShadowWebViewCompat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The screen's jobs, driven as the WebView and the panel's page drive them. */
@RunWith(RobolectricTestRunner::class)
class PageTest : Phone() {
    private val activity by lazy { launch().get() }
    private val webView get() = activity.bridge.webView
    private val client get() = shadowOf(webView).webViewClient
    private val panelOrigin = "https://app.academy.example"

    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Installs an app that views [scheme] links, and makes links nothing views fail. */
    private fun appFor(scheme: String) {
        shadowOf(activity.application).checkActivities(true)
        val app = ComponentName("org.example.$scheme", "org.example.$scheme.View")
        shadowOf(activity.packageManager).addActivityIfNotPresent(app)
        shadowOf(activity.packageManager).addIntentFilterForActivity(
            app,
            IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_BROWSABLE)
                addDataScheme(scheme)
            },
        )
    }

    private fun post(message: JSONObject, origin: String = panelOrigin) =
        ShadowWebViewCompat.post(webView, message.toString(), origin)

    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    @Test
    fun panelLinksStayInsideAndOtherLinksGoToOtherApps() {
        appFor("https")
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://app.academy.example/courses")))
        assertNull(shadowOf(activity).nextStartedActivity)

        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.org/a")))
        assertEquals(Uri.parse("https://example.org/a"), shadowOf(activity).nextStartedActivity.data)

        val scanner = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;" +
            "S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fscanner;end"
        assertTrue(client.shouldOverrideUrlLoading(webView, request(scanner)))
        assertEquals(Uri.parse("https://example.org/scanner"), shadowOf(activity).nextStartedActivity.data)

        assertTrue(client.shouldOverrideUrlLoading(webView, request("zoommtg://join?id=1")))
        assertEquals(activity.getString(R.string.no_app_to_open), toast())
    }

    @Test
    fun intentLinksCannotPickTheirTargetAndFallBackToTheStore() {
        assertTrue(ExternalOpener.open(activity, "intent://x#Intent;scheme=foo;component=com.evil/.Steal;end"))
        val started = shadowOf(activity).nextStartedActivity
        assertNull(started.component)
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))

        appFor("market")
        assertTrue(ExternalOpener.open(activity, "intent://x#Intent;scheme=foo;package=com.example.reader;end"))
        assertEquals(Uri.parse("market://details?id=com.example.reader"), shadowOf(activity).nextStartedActivity.data)
        assertFalse(ExternalOpener.open(activity, "intent://x#Intent;scheme=foo;S.browser_fallback_url=javascript%3Aalert(1);end"))
        assertFalse(ExternalOpener.open(activity, "no scheme"))
    }

    @Test
    fun downloadsEnqueueWithTheCookieAndSaveDataAndBlobFiles() {
        val downloads = shadowOf(webView).downloadListener
        CookieManager.getInstance().setCookie(panelOrigin, "session=abc")
        downloads.onDownloadStart("$panelOrigin/files/report.pdf", "UA", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val enqueued = shadowOf(manager.getRequest(0))
        assertEquals("report.pdf", enqueued.title)
        assertTrue(enqueued.requestHeaders.any { it.first == "Cookie" && it.second.contains("session=abc") })
        assertEquals(activity.getString(R.string.download_started), toast())

        downloads.onDownloadStart("data:text/plain;base64,aGVsbG8=", "UA", null, "text/plain", 5)
        idleUntil { toast() == activity.getString(R.string.download_saved) }
        assertEquals(activity.getString(R.string.download_saved), toast())
        assertEquals("text/plain", shadowOf(activity).nextStartedActivity.type)
        downloads.onDownloadStart("data:text/plain;base64,a", "UA", null, "text/plain", 1)
        assertEquals(activity.getString(R.string.download_failed), toast())

        val blob = "blob:$panelOrigin/5d1c"
        downloads.onDownloadStart(blob, "UA", null, "application/pdf", 5)
        assertEquals(PanelScript.saveBlob(blob, "application/pdf"), shadowOf(webView).lastEvaluatedJavascript)
        val file = JSONObject().put("t", "file").put("n", "notes.pdf").put("m", "application/pdf").put("d", "JVBERi0=")
        post(file, "https://localhost")
        post(file)
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("application/pdf", shadowOf(activity).nextStartedActivity.type)
        val saved = shadowOf(activity.contentResolver).insertStatements.map { it.contentValues }
        assertEquals(listOf("text/plain", "application/pdf"), saved.map { it.getAsString(MediaStore.Downloads.MIME_TYPE) })
        assertEquals("notes.pdf", saved[1].getAsString(MediaStore.Downloads.DISPLAY_NAME))
    }

    @Test
    fun thePanelsThemeColoursTheBarsAndOtherPagesFallBack() {
        fun background() = (activity.window.decorView.background as ColorDrawable).color
        post(JSONObject().put("t", "theme").put("c", "rgb(16, 32, 48)"))
        assertEquals(Color.rgb(16, 32, 48), background())

        webView.loadUrl("https://example.org/")
        client.onPageFinished(webView, "https://example.org/")
        assertEquals(0xFFF5F6F8.toInt(), background())
    }

    @Test
    fun cssColoursParseByTheirRules() {
        assertEquals(Color.rgb(0xAA, 0xBB, 0xCC), SystemBarsTheme.parse(" #ABC "))
        assertEquals(Color.argb(0x80, 0x11, 0x22, 0x33), SystemBarsTheme.parse("#11223380"))
        assertEquals(Color.rgb(255, 0, 9), SystemBarsTheme.parse("rgba(300, 0, 9, 0.5)"))
        assertEquals(Color.BLACK, SystemBarsTheme.parse("black"))
        assertNull(SystemBarsTheme.parse("not-a-colour"))
        assertNull(SystemBarsTheme.parse("  "))
    }

    private class Params(val accept: String) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(accept)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(accept)
    }

    @Test
    fun anImageInputOffersTheCameraOnlyWithItsPermission() {
        val chrome = shadowOf(webView).webChromeClient
        var picked: Array<Uri>? = null
        val callback = ValueCallback<Array<Uri>> { picked = it }

        assertTrue(chrome.onShowFileChooser(webView, callback, Params("image/*")))
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions.single())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1))
        val galleryOnly = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, galleryOnly.action)
        assertFalse(galleryOnly.hasExtra(Intent.EXTRA_INITIAL_INTENTS))
        val photo = Uri.parse("content://media/external/images/7")
        shadowOf(activity).receiveResult(galleryOnly, Activity.RESULT_OK, Intent().setData(photo))
        assertEquals(listOf(photo), picked?.toList())

        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        chrome.onShowFileChooser(webView, callback, Params(".PNG"))
        val withCamera = shadowOf(activity).nextStartedActivityForResult.intent
        @Suppress("DEPRECATION")
        val capture = withCamera.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The camera app writes the photo to the file it was handed, and returns no data.
        File(activity.cacheDir, "camera").listFiles()!!.single().writeBytes(byteArrayOf(1, 2, 3))
        shadowOf(activity).receiveResult(withCamera, Activity.RESULT_OK, null)
        @Suppress("DEPRECATION")
        assertEquals(listOf(capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)), picked?.toList())
    }

    @Test
    fun aMainFrameFailureShowsTheErrorPageAndRetryReloadsTheLastPanelPage() {
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        webView.loadUrl("$panelOrigin/courses")
        client.onPageFinished(webView, "$panelOrigin/courses")
        webView.loadUrl("$panelOrigin/exams")
        client.onReceivedError(webView, request("$panelOrigin/exams"), error)
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals("https://localhost/error.html", shadowOf(webView).lastLoadedUrl)

        post(JSONObject().put("t", "retry"), "https://localhost")
        assertEquals("$panelOrigin/courses", shadowOf(webView).lastLoadedUrl)
    }
}
