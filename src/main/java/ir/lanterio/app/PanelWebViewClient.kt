/*
 * Reports every finished page load through onFirstPage, so that callback must tolerate repeated
 * calls. After a main-frame load error it also switches to the bridge's error page, provided an
 * error URL is set.
 */
package ir.lanterio.app

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebViewClient

/** Shows the error page only for main-frame failures, after a short delay, unless it is already showing. */
class PanelWebViewClient(
    private val bridge: Bridge,
    private val onFirstPage: () -> Unit,
) : BridgeWebViewClient(bridge) {
    override fun onPageFinished(
        view: WebView,
        url: String,
    ) {
        super.onPageFinished(view, url)
        onFirstPage()
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        super.onReceivedError(view, request, error)
        val errorUrl = bridge.errorUrl ?: return
        if (!request.isForMainFrame) return
        view.postDelayed(
            {
                // The URL is checked when the delayed task runs, so an error page that is already
                // showing is not loaded again.
                if (view.url != errorUrl) view.loadUrl(errorUrl)
            },
            ERROR_PAGE_DELAY_MS,
        )
    }

    private companion object {
        const val ERROR_PAGE_DELAY_MS = 300L
    }
}
