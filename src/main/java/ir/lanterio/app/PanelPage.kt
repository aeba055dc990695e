/*
 * Connects the panel page's injected script to native actions. attach registers a message listener
 * for the panel and local origins, adds the script at document start on WebViews that support it,
 * and on each panel page load runs the script again and records the URL. handle then parses each
 * message and acts according to its "t" field. lastPanelUrl links page loads to the "retry"
 * action.
 */
package ir.lanterio.app

import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.getcapacitor.Bridge
import com.getcapacitor.WebViewListener
import org.json.JSONObject

/**
 * Injects the panel-page shims (downloads, status-bar theming) and routes
 * their messages. The script is also run again after each panel page load.
 */
class PanelPage(
    private val activity: AppCompatActivity,
    private val bridge: Bridge,
    private val downloads: Downloads,
) {
    private var lastPanelUrl: String? = null
    private val localOrigin = "${bridge.scheme}://${bridge.host}"

    fun attach() {
        val webView = bridge.webView

        // On WebViews without this feature no page messages arrive, so downloads and theming stay
        // inactive.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                webView,
                PanelScript.BRIDGE_NAME,
                setOf(AppIdentity.panelOrigin, localOrigin),
            ) { _, message, origin, isMainFrame, _ ->
                if (isMainFrame) handle(message.data, origin.toString())
            }
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(webView, PanelScript.bootstrap, setOf(AppIdentity.panelOrigin))
        }

        bridge.addWebViewListener(
            object : WebViewListener() {
                override fun onPageLoaded(webView: WebView) {
                    val url = webView.url
                    // Running the script again covers WebViews without document-start scripts, and
                    // the script's own window flag stops it from installing twice.
                    if (AppIdentity.isPanel(url)) {
                        lastPanelUrl = url
                        webView.evaluateJavascript(PanelScript.bootstrap, null)
                    } else {
                        // Non-panel pages pass null in place of a color to the bar theming.
                        SystemBarsTheme.apply(activity, null)
                    }
                }
            },
        )
    }

    private fun handle(
        raw: String?,
        origin: String,
    ) {
        val message =
            try {
                // A null message or one that is not valid JSON is dropped silently.
                JSONObject(raw ?: return)
            } catch (_: Exception) {
                return
            }
        // Only panel pages may save files or change the bar color, while "error" and "retry" are
        // also accepted from the local origin.
        val fromPanel = AppIdentity.isPanel(origin)

        when (message.optString("t")) {
            "file" ->
                if (fromPanel) {
                    downloads.saveBase64(
                        message.optString("n"),
                        message.optString("m"),
                        message.optString("d"),
                    )
                }
            "theme" ->
                if (fromPanel) SystemBarsTheme.apply(activity, message.optString("c"))
            "error" ->
                Toast.makeText(activity, R.string.download_failed, Toast.LENGTH_SHORT).show()
            "retry" ->
                bridge.webView.loadUrl(lastPanelUrl ?: AppIdentity.panelUrl)
        }
    }
}
