/*
 * Routes the web page's file inputs either to the base Capacitor chooser or to a system chooser
 * that can offer a camera capture entry. onShowFileChooser stores the page's callback and params,
 * then launches the chooser directly or after a camera permission request. Both launchers finish
 * in deliver, which answers the stored callback once and clears it. The state in callback, params
 * and cameraUri is shared across these steps, so a second chooser request cancels the first.
 */
package ir.lanterio.app

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeWebChromeClient
import java.io.File

/**
 * Bridges the panel's <input type="file"> to the Android system picker.
 * Image inputs open a picker that includes a camera app.
 */
class PanelChromeClient(
    bridge: Bridge,
    private val activity: Activity,
) : BridgeWebChromeClient(bridge) {
    /**
     * Set only while a chooser is open, and cleared by deliver before it is answered so that it is
     * never answered twice.
     */
    private var callback: ValueCallback<Array<Uri>>? = null
    private var params: WebChromeClient.FileChooserParams? = null
    private var cameraUri: Uri? = null

    /**
     * The chooser's result reaches deliver whether it is RESULT_OK or canceled.
     */
    private val chooserLauncher: ActivityResultLauncher<Intent> =
        bridge.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { deliver(it) }

    /**
     * A denied permission still opens the chooser, just without the camera entry.
     */
    private val cameraPermission: ActivityResultLauncher<String> =
        bridge.registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted -> launchChooser(withCamera = granted) }

    /**
     * Only the panel origin's WebView permission requests reach Capacitor's handling; every other
     * origin is denied outright.
     */
    override fun onPermissionRequest(request: PermissionRequest) {
        if (AppIdentity.isPanel(request.origin)) {
            super.onPermissionRequest(request)
        } else {
            request.deny()
        }
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams,
    ): Boolean {
        // Direct-capture inputs and inputs that accept no images keep
        // Capacitor's chooser; the rest get a picker with a camera option.
        if (fileChooserParams.isCaptureEnabled || !acceptsImages(fileChooserParams)) {
            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
        }

        // A chooser request that is still pending is answered with null before it is replaced, so
        // the page's earlier input is not left waiting.
        callback?.onReceiveValue(null)
        callback = filePathCallback
        params = fileChooserParams

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            launchChooser(withCamera = true)
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
        // Returning true tells the WebView that this client now owns filePathCallback and will
        // answer it.
        return true
    }

    /**
     * For example, accept="image/png" or ".JPG" gives true, and ".pdf" gives false.
     */
    private fun acceptsImages(params: WebChromeClient.FileChooserParams): Boolean {
        val accepted =
            params.acceptTypes
                .map { it.trim().lowercase() }
                .filter { it.isNotEmpty() }
        // An input with no accept attribute can report [""], which the filter empties, so it is
        // treated as accepting anything.
        if (accepted.isEmpty()) return true
        return accepted.any { it == "*/*" || it.startsWith("image/") || it in IMAGE_EXTENSIONS }
    }

    private fun launchChooser(withCamera: Boolean) {
        val fileChooserParams =
            params ?: run {
                deliver(null)
                return
            }
        val gallery = fileChooserParams.createIntent()
        if (fileChooserParams.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            gallery.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        val chooser =
            Intent.createChooser(gallery, activity.getString(R.string.file_chooser_title))
        // Cleared first so that deliver never falls back to a photo file from an earlier launch.
        cameraUri = null

        if (withCamera) {
            try {
                val dir = File(activity.cacheDir, "camera").apply { mkdirs() }
                val file = File.createTempFile("photo_", ".jpg", dir)
                val uri =
                    FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
                val capture =
                    Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // Grant flags apply to the intent's data and clipData URIs, not to extras, so the
                // URI also goes in clipData to give the camera app write access to the file.
                capture.clipData = ClipData.newRawUri("", uri)
                cameraUri = uri
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(capture))
            } catch (_: Exception) {
                cameraUri = null
            }
        }

        try {
            chooserLauncher.launch(chooser)
        } catch (_: ActivityNotFoundException) {
            // If no activity can handle the chooser, the page gets null instead of waiting
            // forever.
            deliver(null)
        }
    }

    private fun deliver(result: ActivityResult?) {
        val cb = callback ?: return
        callback = null
        params = null

        // Cancellation, or a launch that never happened (null), answers null, which the WebView
        // reads as no file chosen.
        if (result == null || result.resultCode != Activity.RESULT_OK) {
            cb.onReceiveValue(null)
            return
        }
        val data = result.data
        val uris = ArrayList<Uri>()
        // A multi-select result lists its URIs in clipData, and a single pick usually arrives as
        // data, so clipData is read first.
        data?.clipData?.let { clip ->
            for (index in 0 until clip.itemCount) {
                clip.getItemAt(index).uri?.let { uris.add(it) }
            }
        }
        if (uris.isEmpty()) {
            data?.data?.let { uris.add(it) }
        }
        if (uris.isEmpty()) {
            // If the result carries no URI, the photo is taken from the file passed as
            // EXTRA_OUTPUT.
            cameraUri?.takeIf { hasContent(it) }?.let { uris.add(it) }
        }
        cb.onReceiveValue(if (uris.isEmpty()) null else uris.toTypedArray())
    }

    // The camera file exists as soon as it is created; only a non-empty one
    // means a photo was taken.
    private fun hasContent(uri: Uri): Boolean =
        try {
            // A null descriptor, an unknown length (-1), an empty file or any error all count as
            // no photo.
            activity.contentResolver
                .openAssetFileDescriptor(uri, "r")
                ?.use { it.length > 0 } ?: false
        } catch (_: Exception) {
            false
        }

    private companion object {
        /**
         * These are compared against the trimmed, lowercased accept entries.
         */
        val IMAGE_EXTENSIONS = setOf(".jpg", ".jpeg", ".png", ".webp", ".heic", ".gif")
    }
}
