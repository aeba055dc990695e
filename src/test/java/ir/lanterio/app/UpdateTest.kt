/*
 * Drives the update flow from MainActivity: a finished panel page starts the version check, and
 * the dialog offers the release set on the panel. Accepting queues a DownloadManager request,
 * which the test completes by hand. On success the app sends the user to the unknown-sources
 * setting; once installs are allowed and the activity resumes, it starts an install through its
 * file provider. A failed download opens the release's store URL instead. A release whose minimum
 * is above the app's code gives a dialog with no cancel button that stays open.
 */
package ir.lanterio.app

import android.app.DownloadManager
import android.content.Intent
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import ir.lanterio.stubs.PanelStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

/** The daily update check against the panel, its dialog, and the APK's download and install. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest : Phone() {
    /**
     * Arbitrary APK bytes served by the panel; the install test checks the file provider hands
     * back exactly these.
     */
    private val apk = byteArrayOf(0x50, 0x4b, 3, 4, 9, 9)
    private val store = "https://store.example/app"

    /** Opens the app; its first panel page starts the check, which shows the dialog. */
    private fun dialogFor(minimumCode: Int): Pair<ActivityController<MainActivity>, AlertDialog> {
        // The check reports a forced update when the app's versionCode is below minimumCode, so 0
        // never forces and 10004 does here.
        panel.release = PanelStandIn.Release(10004, "1.0.4", "<b>Faster</b> downloads", minimumCode, apk, store)
        val controller = launch()
        val webView = controller.get().bridge.webView
        // Robolectric loads no real page, so onPageFinished is called by hand to start the check.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://app.academy.example/")
        // The dialog appears only after the panel has answered, so the test waits for it.
        idleUntil { ShadowDialog.getLatestDialog() != null }
        return controller to ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /** Plays DownloadManager: fetches the APK from the panel into the request's file, then reports. */
    private fun finishDownload(controller: ActivityController<MainActivity>, status: Int) {
        val manager = controller.get().getSystemService(DownloadManager::class.java)
        // The app's one queued request; the shadow gives it ID 0, matching the ID in the broadcast
        // below.
        val request = shadowOf(shadowOf(manager).getRequest(0))
        // The file is written only on success, fetched from the panel's /apk URL into the
        // destination the app chose.
        if (status == DownloadManager.STATUS_SUCCESSFUL) File(request.destination.path!!).writeBytes(URL(request.uri.toString()).readBytes())
        request.status = status
        controller.get().sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        // Runs the app's completion receiver for the broadcast.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun anUpdateIsDownloadedAndInstalledOnceInstallsAreAllowed() {
        val (controller, dialog) = dialogFor(minimumCode = 0)
        val activity = controller.get()
        assertEquals(activity.getString(R.string.update_title), dialog.text(androidx.appcompat.R.id.alertTitle))
        val message = dialog.text(android.R.id.message)
        // The notes' HTML tags are rendered away, leaving plain text in the message.
        assertTrue(message.contains("1.0.4") && message.contains("Faster downloads"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(activity.getString(R.string.update_downloading), ShadowToast.getTextOfLatestToast())

        finishDownload(controller, DownloadManager.STATUS_SUCCESSFUL)
        // Installs are not yet allowed, so the app first opens the unknown-sources setting.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Resuming makes the app check the permission again; now that it is granted, it starts the
        // install.
        controller.pause().resume()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://example.academy.app.fileprovider/downloads/academia-update.apk", install.data.toString())
        activity.contentResolver.openInputStream(install.data!!)!!.use { assertTrue(apk.contentEquals(it.readBytes())) }
    }

    @Test
    fun aForcedUpdateStaysOpenAndAFailedDownloadOpensTheStore() {
        val (controller, dialog) = dialogFor(minimumCode = 10004)
        val activity = controller.get()
        assertEquals(activity.getString(R.string.update_title_required), dialog.text(androidx.appcompat.R.id.alertTitle))
        // A forced update has no visible negative button, so it cannot be dismissed.
        assertNull(dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.takeIf { it.visibility == android.view.View.VISIBLE })
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Unlike an optional update, accepting a forced one leaves the dialog open.
        assertTrue(dialog.isShowing)

        finishDownload(controller, DownloadManager.STATUS_FAILED)
        assertEquals(activity.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast())
        // A failed download falls back to the release's store URL.
        assertEquals(store, shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(dialog.isShowing)
    }
}
