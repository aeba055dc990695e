package ir.lanterio.app

import android.content.Intent
import android.os.Bundle
import com.getcapacitor.BridgeActivity

/** The launcher screen: the panel in Capacitor's WebView, with the app's plugin and clients joined. */
class MainActivity : BridgeActivity() {
    private lateinit var installer: ApkInstaller
    private lateinit var downloads: Downloads

    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(AcademyAppPlugin::class.java)
        super.onCreate(savedInstanceState)
        installer = ApkInstaller(this)
        downloads = Downloads(this, bridge.webView, installer)
        bridge.webView.setDownloadListener(downloads)
        val updates = UpdateChecker(this, installer)
        bridge.setWebViewClient(PanelWebViewClient(bridge) { updates.checkIfDue() })
        bridge.webView.webChromeClient = PanelChromeClient(bridge, this)
        PanelPage(this, bridge, downloads).attach()
    }

    /** Also called from super.onCreate with the launch intent. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.getStringExtra(Notifier.EXTRA_LINK)?.let { bridge.webView.loadUrl(AppIdentity.resolveLink(it)) }
    }

    override fun onResume() {
        super.onResume()
        installer.onResume()
    }

    override fun onDestroy() {
        downloads.release()
        super.onDestroy()
    }
}
