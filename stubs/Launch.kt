// The start command's launcher (README): does the phone's part and no more. It starts the panel
// stand-in, points the app at it, launches the app under Robolectric (AcademyApplication from the
// manifest, then MainActivity) and prints what the screen holds.
package ir.lanterio.stubs

import android.app.NotificationManager
import ir.lanterio.app.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        PanelStandIn().use { panel ->
            PhoneStandIns.install()
            System.setProperty("academy.panelUrl", panel.url)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val webView = activity.bridge.webView
            println("Panel stand-in: ${panel.url}")
            println("URL loaded: ${shadowOf(webView).lastLoadedUrl}")
            println("Plugins registered: ${listOf("AcademyApp", "WebView").filter { activity.bridge.getPlugin(it) != null }}")
            println("WebView client: ${shadowOf(webView).webViewClient.javaClass.simpleName}, " +
                "chrome client: ${shadowOf(webView).webChromeClient.javaClass.simpleName}")
            println("Channels made: ${activity.getSystemService(NotificationManager::class.java).notificationChannels.map { "${it.id} (${it.name})" }}")
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Launch::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
