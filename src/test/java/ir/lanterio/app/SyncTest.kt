/*
 * Exercises DeviceStore, DeviceSession's report and revoke, and NotificationSyncWorker against the
 * panel inherited from Phone. Results are read back through the panel's device records, the raw
 * preferences file and Robolectric's notification shadow. The panel only knows a token once it has
 * logged in, so the order of calls inside a test matters: any call before login meets an unknown
 * device.
 */
package ir.lanterio.app

import android.app.NotificationManager
import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The stored pairing, the reports to the panel and the background notification sync. */
@RunWith(RobolectricTestRunner::class)
class SyncTest : Phone() {
    /**
     * Opened directly so tests can look at and overwrite what DeviceStore keeps there.
     */
    private val prefs get() = context.getSharedPreferences("academy_device", Context.MODE_PRIVATE)

    /**
     * Builds the worker and runs one doWork pass on the test thread, with no WorkManager
     * scheduling involved.
     */
    private fun sync() = TestListenableWorkerBuilder.from(context, NotificationSyncWorker::class.java).build().doWork()

    @Test
    fun aSavedCredentialReadsBackWholeAndIsNotStoredPlain() {
        DeviceStore(context).save("device-token-1", "c9", 30)
        assertEquals(DeviceStore.Credential("device-token-1", "c9", 30), DeviceStore(context).read())
        // No stored value may hold the token as text, so save must transform it before writing.
        assertFalse(prefs.all.values.any { it.toString().contains("device-token-1") })

        // A token entry that DeviceStore did not write itself makes read give null for the whole
        // credential.
        prefs.edit().putString("token", "bm90IHNlYWxlZA==").commit()
        assertNull(DeviceStore(context).read())
    }

    @Test
    fun reportSendsOnceAndAgainAfterAFailedWrite() {
        val store = DeviceStore(context)
        store.fcmToken = "fcm-1"
        // The panel does not know this token yet: the write fails and nothing is marked.
        DeviceSession.reportIfNeeded(store, "t1")
        val device = panel.login("t1")
        // Now that t1 is logged in, this report succeeds and is marked, so the next call sends
        // nothing and the count stays at one.
        DeviceSession.reportIfNeeded(store, "t1")
        DeviceSession.reportIfNeeded(store, "t1")
        assertEquals(1, device.reports)
        // The report carries the app's version from AppIdentity and the FCM token set on the
        // store.
        assertEquals(AppIdentity.versionCode, device.versionCode)
        assertEquals("1.0.3", device.versionName)
        assertEquals("fcm-1", device.fcmToken)

        DeviceSession.revoke("t1")
        assertNull(panel.device("t1"))
    }

    @Test
    fun syncPostsQueuedItemsOnTheirChannelsOnce() {
        // Saved with a 15-minute interval and no cursor; the sync below must replace both with
        // what the panel returns.
        DeviceStore(context).save("t2", null, 15)
        val device = panel.login("t2")
        device.pollMinutes = 30
        panel.queue("t2", "exams", "Exam", "Tomorrow at 9", "/exams/3")
        // A channel the app does not define; the assertion below expects it to be posted on
        // announcements.
        panel.queue("t2", "unknown", "News", "Hello", null)

        assertEquals(ListenableWorker.Result.success(), sync())
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf("exams", "announcements"), notifications.map { it.channelId })
        assertEquals("Exam", shadowOf(notifications[0]).contentTitle)
        // Tapping the notification opens MainActivity with the item's link as an extra.
        val tap = shadowOf(notifications[0].contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("/exams/3", tap.getStringExtra(Notifier.EXTRA_LINK))
        // With two items queued, the panel answers cursor "2" and pollMinutes 30, and the worker
        // stores both.
        assertEquals(DeviceStore.Credential("t2", "2", 30), DeviceStore(context).read())
        assertEquals(1, device.reports)

        // This pass sends cursor 2 and gets no new items, so the count stays at two.
        sync()
        assertEquals(2, shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test
    fun anUnknownDeviceIsForgottenAndAnUnreachablePanelRetries() {
        DeviceStore(context).save("t3", null, 15)
        SyncScheduler.schedule(context, 15, replace = false)
        // t3 never logged in, so the panel answers 401; the worker still reports success, forgets
        // the credential and leaves the unique sync work finished.
        assertEquals(ListenableWorker.Result.success(), sync())
        assertNull(DeviceStore(context).read())
        assertEquals(true, WorkManager.getInstance(context).getWorkInfosForUniqueWork("academy-notification-sync").get().all { it.state.isFinished })

        DeviceStore(context).save("t3", null, 15)
        // With the panel stopped the request cannot connect, and the worker asks for a retry
        // instead of forgetting the device.
        panel.close()
        assertEquals(ListenableWorker.Result.retry(), sync())
    }
}
