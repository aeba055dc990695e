// Stand-ins for parts of a phone that Robolectric's phone lacks and that Capacitor and PanelPage
// use: ServiceWorkerController, the WebView's message listener and document-start script
// features, a loaded page's progress, and the current WebView package. Robolectric shadows, named in robolectric.properties.
package ir.lanterio.stubs

import android.content.pm.PackageInfo
import android.net.Uri
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.util.WeakHashMap

object PhoneStandIns {
    /** What a start or a test does before the app's screen opens. */
    fun install() {
        KeystoreStandIn.install()
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "131.0.6778.39"
        })
    }
}

@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = Controller
    }

    private object Controller : ServiceWorkerController() {
        override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
        override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
    }
}

/** Robolectric's WebView has a page at once: its progress is a loaded page's. */
@Implements(WebView::class)
class ShadowLoadedWebView : ShadowWebView() {
    @Implementation
    protected fun getProgress(): Int = 100
}

@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String): Boolean =
            feature == WebViewFeature.WEB_MESSAGE_LISTENER || feature == WebViewFeature.DOCUMENT_START_SCRIPT
    }
}

/** A WebView's message listeners and document-start scripts, each with its allowed origins. */
@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    companion object {
        private val listeners = WeakHashMap<WebView, MutableList<Pair<Set<String>, WebViewCompat.WebMessageListener>>>()
        private val scripts = WeakHashMap<WebView, MutableList<Pair<Set<String>, String>>>()

        @JvmStatic
        @Implementation
        fun addWebMessageListener(view: WebView, name: String, rules: Set<String>, listener: WebViewCompat.WebMessageListener) {
            listeners.getOrPut(view) { mutableListOf() } += rules to listener
        }

        @JvmStatic
        @Implementation
        fun addDocumentStartJavaScript(view: WebView, script: String, rules: Set<String>): ScriptHandler {
            val entry = rules to script
            scripts.getOrPut(view) { mutableListOf() } += entry
            return ScriptHandler { scripts[view]?.remove(entry) }
        }

        /** The scripts a page of [origin] gets before its own. */
        fun scriptsFor(view: WebView, origin: String): List<String> =
            scripts[view].orEmpty().filter { origin in it.first }.map { it.second }

        /** Posts [data] as a main-frame page of [origin] does; only listeners allowing it hear. */
        fun post(view: WebView, data: String, origin: String) {
            listeners[view].orEmpty().filter { origin in it.first }.forEach {
                it.second.onPostMessage(view, WebMessageCompat(data), Uri.parse(origin), true, NoReply)
            }
        }
    }

    /** The page side of a reply; nothing the app posts back is read here. */
    private object NoReply : JavaScriptReplyProxy() {
        override fun postMessage(message: String) {}
        override fun postMessage(message: ByteArray) {}
    }
}
