/*
 * Asks the panel's version-check endpoint on a background thread, at most once per day of elapsed
 * time, and shows an update dialog on the UI thread when an update is available or forced.
 * lastCheck and dialog are shared between checkIfDue and show, and an open dialog blocks new
 * checks. A forced update gives a non-cancelable dialog that stays open after its install button
 * is pressed. An optional update adds a later button and closes on install.
 */
package ir.lanterio.app

import android.app.Activity
import android.os.SystemClock
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import org.json.JSONObject

class UpdateChecker(private val activity: Activity, private val installer: ApkInstaller) {
    /**
     * Zero means no check yet, so the first call always runs.
     */
    private var lastCheck = 0L
    private var dialog: AlertDialog? = null

    fun checkIfDue() {
        val now = SystemClock.elapsedRealtime()
        // Checked at 1,000 ms, a call at 3,600,000 ms returns here because less than DAY_MS
        // (86,400,000) has passed.
        if (lastCheck != 0L && now - lastCheck < DAY_MS) return
        if (dialog?.isShowing == true) return
        // Recorded before the request, so a failed request also waits a full day.
        lastCheck = now
        Thread {
            val data = try {
                val response = PanelApi.call(
                    "GET",
                    "/client/version/check?platform=android&versionCode=${AppIdentity.versionCode}",
                )
                if (response.ok) response.data else null
            } catch (_: Exception) {
                // Network errors and non-ok responses end silently with no dialog.
                null
            }
            if (data != null && (data.optBoolean("updateAvailable") || data.optBoolean("forceUpdate"))) {
                activity.runOnUiThread { show(data) }
            }
        }.start()
    }

    private fun show(data: JSONObject) {
        // Checked again because the activity may have finished while the request ran.
        if (activity.isFinishing || activity.isDestroyed || dialog?.isShowing == true) return
        val forced = data.optBoolean("forceUpdate")
        // Without a version name, the code is shown, and it is 0 if the key is absent.
        val version = text(data, "latestVersionName") ?: data.optInt("latestVersionCode").toString()
        // Release notes arrive as HTML and are reduced to plain text.
        val changelog = text(data, "releaseNotes")
            ?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim() }
            .orEmpty()
        val base = activity.getString(
            if (forced) R.string.update_body_required else R.string.update_body,
            version,
        )
        val download = text(data, "downloadUrl")
        val store = text(data, "storeUrl")
        val alert = AlertDialog.Builder(activity)
            .setTitle(if (forced) R.string.update_title_required else R.string.update_title)
            .setMessage(if (changelog.isNotEmpty()) "$base\n\n$changelog" else base)
            .setCancelable(!forced)
            .setPositiveButton(R.string.update_action, null)
        if (!forced) alert.setNegativeButton(R.string.update_later, null)
        val ready = alert.create()
        ready.setOnShowListener {
            ready.window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_RTL
            // Replaces the default listener so a forced update keeps the dialog open
            ready.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                installer.start(download, store)
                if (!forced) ready.dismiss()
            }
        }
        dialog = ready
        ready.show()
    }

    /**
     * Returns null when the key is absent, JSON null or blank.
     */
    private fun text(data: JSONObject, key: String) =
        if (data.isNull(key)) null else data.optString(key).takeIf(String::isNotBlank)

    companion object {
        private const val DAY_MS = 24L * 60L * 60L * 1000L
    }
}
