package ir.lanterio.app

import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

/**
 * Downloads an update APK with DownloadManager and hands it to the system
 * installer, falling back to opening the store link when that fails.
 */
class ApkInstaller(private val activity: Activity) {

    private val manager = activity.getSystemService(DownloadManager::class.java)

    /**
     * -1 means no download started here is running.
     */
    private var downloadId: Long = -1L
    private var pendingFile: File? = null

    // Opened in a browser when the download or install fails.
    private var fallbackUrl: String? = null

    /**
     * Downloads [downloadUrl]; [storeUrl] (or the download URL when it is
     * blank) is opened instead when that fails.
     */
    fun start(downloadUrl: String?, storeUrl: String?) {
        // A blank store link falls back to the download URL.
        fallbackUrl = storeUrl?.takeIf { it.isNotBlank() } ?: downloadUrl
        if (downloadUrl.isNullOrBlank()) {
            openFallback()
            return
        }

        if (downloadId != -1L) {
            // Let the running download finish instead of starting a second one.
            toast(R.string.update_downloading)
            return
        }

        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: return run { openFallback() }
        dir.mkdirs()
        // A stale file is removed first, since onDownloadComplete reads the result back from this
        // fixed name.
        File(dir, APK_NAME).delete()

        // Saved to the app's own external files dir.
        val request = DownloadManager.Request(Uri.parse(absolute(downloadUrl)))
            .setTitle(activity.getString(R.string.app_name))
            .setDescription(activity.getString(R.string.update_downloading))
            .setMimeType(APK_MIME)
            .addRequestHeader("User-Agent", AppIdentity.userAgent)
            .setDestinationUri(Uri.fromFile(File(dir, APK_NAME)))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)

        // If enqueue fails, the id stays -1, so a later start can try again.
        downloadId = try {
            manager.enqueue(request)
        } catch (e: Exception) {
            openFallback()
            -1L
        }

        if (downloadId != -1L) {
            toast(R.string.update_downloading)
        }
    }

    /** Returns true when the finished download was the one this started. */
    fun onDownloadComplete(id: Long): Boolean {
        // Completions of other downloads are ignored. The id is cleared before the checks, so a
        // retry may start.
        if (id == -1L || id != downloadId) return false
        downloadId = -1L

        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_NAME)
        if (!succeeded(id) || file.length() <= 0L) {
            // A failed or empty download falls back to the store link.
            openFallback()
            return true
        }
        install(file)
        return true
    }

    fun onResume() {
        // Installs a download that was waiting on the install permission.
        pendingFile?.let {
            // Resuming without the permission keeps the file pending for the next resume.
            if (canInstall()) {
                pendingFile = null
                install(it)
            }
        }
    }

    private fun succeeded(id: Long): Boolean {
        manager.query(DownloadManager.Query().setFilterById(id))?.use { c ->
            if (!c.moveToFirst()) return false
            val i = c.getColumnIndex(DownloadManager.COLUMN_STATUS)
            // A missing status column counts as a failure.
            return i >= 0 && c.getInt(i) == DownloadManager.STATUS_SUCCESSFUL
        }
        return false
    }

    /**
     * Before Android 8 there is no per-app install permission to check.
     */
    private fun canInstall(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.packageManager.canRequestPackageInstalls()

    private fun install(file: File) {
        if (!canInstall()) {
            // Ask for the install permission; onResume retries afterwards.
            pendingFile = file
            toast(R.string.update_allow_install)
            try {
                activity.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")),
                )
            } catch (e: ActivityNotFoundException) {
                openFallback()
            }
            return
        }

        // The authority must match the app's FileProvider declaration.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, APK_MIME)
            // Lets the installer read the file.
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            openFallback()
        }
    }

    private fun openFallback() {
        // With no fallback URL a failure is silent: no toast, nothing opened.
        val url = fallbackUrl ?: return
        toast(R.string.update_failed)
        ExternalOpener.openOrToast(activity, absolute(url))
    }

    /**
     * A path like "/apk/x.apk" becomes panelUrl + "/apk/x.apk"; protocol-relative "//host" links
     * are left as they are.
     */
    private fun absolute(relativeUrl: String): String =
        if (relativeUrl.startsWith("/") && !relativeUrl.startsWith("//")) AppIdentity.panelUrl + relativeUrl
        else relativeUrl

    private fun toast(message: Int) = Toast.makeText(activity, message, Toast.LENGTH_LONG).show()

    companion object {
        private const val APK_NAME = "academia-update.apk"
        private const val APK_MIME = "application/vnd.android.package-archive"
    }
}
