package ir.lanterio.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import androidx.browser.customtabs.CustomTabsIntent

import java.net.URISyntaxException

/**
 * Hands URLs that belong to other apps back to the system.
 */
object ExternalOpener {

    /** Shows a toast when nothing could open the URL. */
    fun openOrToast(context: Context, url: String, customTab: Boolean = false) {
        if (!open(context, url, customTab)) {
            Toast.makeText(context, R.string.no_app_to_open, Toast.LENGTH_SHORT).show()
        }
    }

    /** True when something could be opened. A false return is the caller's signal to fall back. */
    fun open(context: Context, url: String, customTab: Boolean = false): Boolean {
        val uri = Uri.parse(url)
        return when (uri.scheme?.lowercase()) {
            // A URL without a scheme opens nothing, and the caller falls back.
            null -> false
            "http", "https" ->
                if (customTab) customTab(context, uri) || view(context, uri) else view(context, uri)
            "intent" -> intentUri(context, url)
            else -> view(context, uri)
        }
    }

    private fun customTab(context: Context, uri: Uri): Boolean = try {
        val intent = CustomTabsIntent.Builder().setShowTitle(true).build()
        // Starting an activity from a non-Activity context needs a new task.
        if (context !is Activity) intent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.launchUrl(context, uri)
        true
    } catch (e: ActivityNotFoundException) {
        false
    }

    private fun view(context: Context, uri: Uri): Boolean =
        start(context, Intent(Intent.ACTION_VIEW, uri))

    private fun intentUri(context: Context, url: String): Boolean {
        val intent = try {
            Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
        } catch (e: URISyntaxException) {
            return false
        }
        // A page must not be able to target a specific component through a crafted intent: URL.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        // A selector could also steer resolution to a chosen target, so it is dropped too.
        intent.selector = null

        if (start(context, intent)) return true

        // Nothing handled it: try the browser fallback URL, then the store page of the package.
        intent.getStringExtra("browser_fallback_url")?.let { fallback ->
            val scheme = Uri.parse(fallback).scheme?.lowercase()
            // Only http(s) fallbacks are followed, so a fallback cannot chain into another intent:
            // URL.
            if (scheme == "http" || scheme == "https") return view(context, Uri.parse(fallback))
        }
        // A blank package name gets no store page.
        intent.`package`?.takeIf { it.isNotBlank() }?.let { packageName ->
            return view(context, Uri.parse("market://details?id=$packageName"))
        }
        return false
    }

    /** Starts without surfacing an unresolved-intent error; reports whether it landed. */
    private fun start(context: Context, intent: Intent): Boolean = try {
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        false
    } catch (e: SecurityException) {
        // A target that is not exported or needs a permission counts as not opened.
        false
    }
}
