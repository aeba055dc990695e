package ir.lanterio.app

import android.net.Uri

/**
 * Everything the shell knows about itself and about the panel it wraps.
 */
object AppIdentity {

    /**
     * The panel's base URL, without a trailing slash. Pages on its origin
     * load inside the app.
     */
    val panelUrl: String = BuildConfig.PANEL_URL.trimEnd('/')

    private val panelUri: Uri = Uri.parse(panelUrl)

    /**
     * Scheme plus authority (host and port), without the path.
     */
    val panelOrigin: String = "${panelUri.scheme}://${panelUri.encodedAuthority}"

    val versionCode: Int = BuildConfig.VERSION_CODE
    val versionName: String = BuildConfig.VERSION_NAME

    /** Identifies this shell to the panel. */
    val userAgent: String = "AcademiaApp/$versionName (Android; $versionCode)"

    /**
     * True when [uri] has the panel's scheme and authority.
     */
    fun isPanel(uri: Uri?): Boolean {
        uri ?: return false
        // Authorities are compared as encoded text, so an explicit port, even :443, or user info
        // makes a URL not the panel.
        return uri.scheme.equals(panelUri.scheme, ignoreCase = true) &&
            uri.encodedAuthority.equals(panelUri.encodedAuthority, ignoreCase = true)
    }

    fun isPanel(url: String?): Boolean = !url.isNullOrBlank() && isPanel(Uri.parse(url))

    /** True for https links to the main site, with or without `www.`. */
    fun isSite(url: String?): Boolean {
        val uri = url?.takeIf { it.isNotBlank() }?.let { Uri.parse(it) } ?: return false
        val host = uri.host ?: return false
        return host.lowercase().removePrefix("www.") ==
            BuildConfig.SITE_HOST
            && uri.scheme.equals("https", ignoreCase = true)
    }

    /** Everything that ends up inside this app's own WebView rather than
     *  being handed to another app: the panel itself, plus the main site. */
    fun opensInside(url: String?): Boolean = isPanel(url) || isSite(url)

    /** Resolves a link against the panel: relative paths are joined to it,
     *  panel URLs are kept, and anything else falls back to the panel root. */
    fun resolveLink(link: String?): String {
        val raw = link?.trim().orEmpty()
        if (raw.isEmpty()) return panelUrl
        if (raw.startsWith("/") && !raw.startsWith("//")) return panelUrl + raw
        if (isPanel(raw)) return raw
        // Off-panel links, including protocol-relative ones, never pass through; they become the
        // panel root.
        return panelUrl
    }
}
