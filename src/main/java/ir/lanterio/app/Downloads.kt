/*
 * Routes each WebView download by URL scheme: blob URLs go back to the page as a script, data URLs
 * are decoded here, http and https URLs are queued with the system DownloadManager, and any other
 * scheme goes to ExternalOpener. Bytes from data URLs, or from the page through saveBase64, are
 * written on a worker thread and then opened. DownloadManager completions arrive through a
 * receiver registered at construction. The installer gets the first claim on each completed id,
 * and only ids recorded in fileIds are opened here.
 */
package ir.lanterio.app

import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File
import kotlin.concurrent.thread

/**
 * Saves web files and shows them to the student.
 *
 * The work the WebView cannot do lives here: reading a blob: object (only reachable from inside
 * the page), reaching the shared Downloads collection on Android 10 and up, and telling the
 * student what happened.
 */
class Downloads(
    private val activity: Activity,
    private val webView: WebView,
    private val installer: ApkInstaller,
) : DownloadListener {

    private val manager = activity.getSystemService(DownloadManager::class.java)

    /** Ids of file downloads started here, opened once they complete. */
    private val fileIds = mutableSetOf<Long>()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without an id yields -1, which enqueue never records in fileIds.
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            // A true result means the installer owns this id, so nothing is opened here.
            if (installer.onDownloadComplete(id)) return
            if (id in fileIds) {
                // Removing the id before opening means a repeated broadcast for the same id opens
                // the file at most once.
                fileIds.remove(id)
                onFileComplete(id)
            }
        }
    }

    init {
        ContextCompat.registerReceiver(
            activity, receiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED,
        )
    }

    fun release() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so a
        // second release does nothing.
        try {
            activity.unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
        }
    }

    override fun onDownloadStart(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long,
    ) {
        // The scheme is lowercased before matching. A URL with no scheme gives null and falls to
        // the else branch.
        when (Uri.parse(url).scheme?.lowercase()) {
            // Object URLs exist only in page memory, so the page itself has to read them.
            "blob" -> webView.evaluateJavascript(PanelScript.saveBlob(url, mimetype), null)
            "data" -> saveDataUrl(url)
            "http", "https" -> enqueue(url, userAgent, contentDisposition, mimetype)
            else -> ExternalOpener.openOrToast(activity, url)
        }
    }

    private fun enqueue(url: String, userAgent: String?, contentDisposition: String?, mimetype: String?) {
        val name = URLUtil.guessFileName(url, contentDisposition, mimetype)
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(name)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        if (!mimetype.isNullOrBlank()) request.setMimeType(mimetype)
        userAgent?.let { request.addRequestHeader("User-Agent", it) }

        // The download manager does not share the WebView's cookie jar.
        CookieManager.getInstance().getCookie(url)
            ?.let { request.addRequestHeader("Cookie", it) }

        // On Android 10 and up the file goes to the public Downloads folder. Below that it goes to
        // the app's own external Downloads folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
        } else {
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, name)
        }

        try {
            // The id is recorded only if enqueue returns. Any exception shows the failure toast
            // instead.
            fileIds += manager.enqueue(request)
            toast(R.string.download_started)
        } catch (e: Exception) {
            toast(R.string.download_failed)
        }
    }

    private fun onFileComplete(id: Long) {
        // This is null when the download did not finish successfully.
        val uri = manager.getUriForDownloadedFile(id)
        if (uri == null) {
            toast(R.string.download_failed)
            return
        }
        open(uri, manager.getMimeTypeForDownloadedFile(id))
    }

    private fun saveDataUrl(url: String) {
        val comma = url.indexOf(',')
        if (comma < 0) {
            toast(R.string.download_failed)
            return
        }
        // Index 5 skips the "data:" prefix. For "data:text/plain,hi%20there" the header is
        // "text/plain", and the payload is URL-decoded to "hi there". For "data:,abc" the header
        // is empty, so the mime becomes application/octet-stream.
        val header = url.substring(5, comma)
        val mime = header.substringBefore(';').ifBlank { "application/octet-stream" }
        val payload = url.substring(comma + 1)
        // The suffix check is case-sensitive, so only a header ending exactly in ";base64" is
        // decoded as base64.
        val bytes = if (header.endsWith(";base64")) {
            try {
                Base64.decode(payload, Base64.DEFAULT)
            } catch (e: IllegalArgumentException) {
                toast(R.string.download_failed)
                return
            }
        } else {
            Uri.decode(payload).toByteArray()
        }
        // An empty name makes fileName build one from the mime type.
        saveBytes(name = "", mime = mime, bytes = bytes)
    }

    /** Saves a file the page hands over as base64. */
    fun saveBase64(name: String, mime: String, data: String) {
        val bytes = try {
            Base64.decode(data, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            toast(R.string.download_failed)
            return
        }
        saveBytes(name, mime.ifBlank { "application/octet-stream" }, bytes)
    }

    /**
     * The file name is fixed on the calling thread. The write runs on a new thread, and the toast
     * and open are posted back to the UI thread.
     */
    private fun saveBytes(name: String, mime: String, bytes: ByteArray) {
        val fileName = fileName(name, mime)
        thread {
            val uri = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) writeMediaStore(fileName, mime, bytes)
                else writePrivate(fileName, bytes)
            } catch (e: Exception) {
                null
            }
            activity.runOnUiThread {
                if (uri == null) {
                    toast(R.string.download_failed)
                } else {
                    toast(R.string.download_saved)
                    open(uri, mime)
                }
            }
        }
    }

    private fun writeMediaStore(name: String, mime: String, bytes: ByteArray): Uri? {
        val resolver = activity.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, mime)
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            // The row stays pending, hidden from other apps, until the bytes are written and the
            // flag is cleared below.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
        // A null output stream returns null, which saveBytes reports as a failure.
        resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return null
        resolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
        return uri
    }

    private fun writePrivate(name: String, bytes: ByteArray): Uri {
        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: activity.filesDir
        dir.mkdirs()
        var file = File(dir, name)
        var i = 1
        // Existing names get a counter: "notes.pdf" becomes "notes-1.pdf", then "notes-2.pdf". A
        // name with no dot, such as "notes", becomes "notes-1.bin".
        while (file.exists()) {
            file = File(dir, "${name.substringBeforeLast('.')}-$i.${name.substringAfterLast('.', "bin")}")
            i++
        }
        file.writeBytes(bytes)
        // getUriForFile throws if no FileProvider with this authority covers the folder. saveBytes
        // catches that and reports a failure.
        return FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
    }

    private fun fileName(name: String, mime: String): String {
        // Path separators and reserved characters become underscores, so "a/b:c.pdf" becomes
        // "a_b_c.pdf". A name that is blank after trimming falls through to a generated one.
        val cleaned = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim()
        if (cleaned.isNotEmpty()) return cleaned
        // A mime type the map does not know, or a blank one, gives the "bin" extension.
        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "bin"
        return "academia-${System.currentTimeMillis()}.$ext"
    }

    private fun open(uri: Uri, mime: String?) {
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mime ?: "*/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            toast(R.string.no_app_to_open)
        }
    }

    private fun toast(message: Int) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
}
