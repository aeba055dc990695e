package ir.lanterio.app

import android.app.NotificationManager
import android.content.Intent
import androidx.work.WorkManager
import ir.lanterio.app.fcm.FcmSetup
import ir.lanterio.stubs.ShadowWebViewCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest : Phone() {

    @Test
    fun launchLoadsThePanelWithThePluginAndClientsJoined() {
        val activity = launch().get()
        val webView = activity.bridge.webView
        assertEquals("https://app.academy.example", shadowOf(webView).lastLoadedUrl)
        assertTrue(activity.bridge.getPlugin("AcademyApp") != null)
        assertTrue(shadowOf(webView).webViewClient is PanelWebViewClient)
        assertTrue(shadowOf(webView).webChromeClient is PanelChromeClient)
        assertTrue(shadowOf(webView).downloadListener is Downloads)
        assertTrue(PanelScript.bootstrap in ShadowWebViewCompat.scriptsFor(webView, "https://app.academy.example"))
        val channels = context.getSystemService(NotificationManager::class.java).notificationChannels
        assertEquals(setOf("announcements", "classes", "exams", "payments", "support"), channels.map { it.id }.toSet())
        assertEquals(context.getString(R.string.channel_exams), channels.first { it.id == "exams" }.name)
        assertEquals(context, FcmSetup.started)
    }

    @Test
    fun theStartReschedulesPollingForAPairedDevice() {
        DeviceStore(context).save("t", null, 30)
        (context as AcademyApplication).onCreate()
        val work = { WorkManager.getInstance(context).getWorkInfosForUniqueWork("academy-notification-sync").get() }
        idleUntil { work().isNotEmpty() }
        assertEquals(30 * 60_000L, work().single().periodicityInfo?.repeatIntervalMillis)
    }

    @Test
    fun aNotificationLinkOpensResolvedAndAnOffPanelLinkOpensThePanelRoot() {
        val controller = launch(Intent(context, MainActivity::class.java).putExtra(Notifier.EXTRA_LINK, "/classes/7"))
        val webView = controller.get().bridge.webView
        assertEquals("https://app.academy.example/classes/7", shadowOf(webView).lastLoadedUrl)
        controller.newIntent(Intent(context, MainActivity::class.java).putExtra(Notifier.EXTRA_LINK, "https://evil.example/x"))
        assertEquals("https://app.academy.example", shadowOf(webView).lastLoadedUrl)
    }
}
