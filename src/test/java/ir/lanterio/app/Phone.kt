package ir.lanterio.app

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import ir.lanterio.stubs.PanelStandIn
import ir.lanterio.stubs.PhoneStandIns
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** The phone as the tests play it: its stand-ins, a panel stand-in the app points at, WorkManager. */
abstract class Phone {
    val panel = PanelStandIn()
    val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun phone() {
        PhoneStandIns.install()
        System.setProperty("academy.panelUrl", panel.url)
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // Robolectric gives each test new app folders, while FileProvider keeps the first it saw.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun closePanel() {
        System.clearProperty("academy.panelUrl")
        panel.close()
    }

    fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /** Runs what other threads posted to the main thread, until [done] or a few seconds pass. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        ShadowLooper.idleMainLooper()
    }
}
