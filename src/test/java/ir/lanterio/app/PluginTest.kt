package ir.lanterio.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The AcademyApp plugin, each method called as the panel's script calls it. */
@RunWith(RobolectricTestRunner::class)
class PluginTest : Phone() {
    private val activity by lazy { launch().get() }
    private val bridge: Bridge get() = activity.bridge

    private fun call(method: String, options: JSObject = JSObject()): LinkedBlockingQueue<JSONObject> {
        val replies = LinkedBlockingQueue<JSONObject>()
        val handler = object : MessageHandler(bridge, bridge.webView, null) {
            override fun sendResponseMessage(call: PluginCall, ok: PluginResult?, error: PluginResult?) {
                replies += if (error != null) JSONObject(error.toString()).put("rejected", true) else JSONObject(ok?.toString() ?: "{}")
            }
        }
        bridge.callPluginMethod("AcademyApp", method, PluginCall(handler, "AcademyApp", "cb-$method", method, options))
        return replies
    }

    private fun LinkedBlockingQueue<JSONObject>.reply(): JSONObject {
        idleUntil { isNotEmpty() }
        return poll(1, TimeUnit.SECONDS)!!
    }

    @Test
    fun getInfoReportsVersionPairingAndNotifications() {
        val info = call("getInfo").reply()
        assertEquals(10003, info.getInt("versionCode"))
        assertEquals("1.0.3", info.getString("versionName"))
        assertFalse(info.getBoolean("hasDevice"))
        assertEquals("prompt", info.getString("notifications"))
        assertFalse(info.has("fcmToken"))

        DeviceStore(context).apply { save("t", null, 15); fcmToken = "fcm-9" }
        val paired = call("getInfo").reply()
        assertTrue(paired.getBoolean("hasDevice"))
        assertEquals("fcm-9", paired.getString("fcmToken"))
    }

    @Test
    fun setDeviceRejectsABlankTokenThenStoresRevokesTheOldOneAndSchedules() {
        assertEquals("INVALID_ARGUMENT", call("setDevice", JSObject().put("token", "  ")).reply().getString("code"))

        DeviceStore(context).save("old", null, 15)
        panel.login("old")
        val reply = call("setDevice", JSObject().put("token", "new").put("cursor", "c1").put("pollMinutes", 20)).reply()
        assertFalse(reply.has("rejected"))
        assertEquals(DeviceStore.Credential("new", "c1", 20), DeviceStore(context).read())
        assertNull(panel.device("old"))
        val work = androidx.work.WorkManager.getInstance(context)
        assertEquals(20 * 60_000L, work.getWorkInfosForUniqueWork("academy-notification-sync").get().single().periodicityInfo?.repeatIntervalMillis)
        assertEquals(1, work.getWorkInfosForUniqueWork("academy-notification-sync-now").get().size)
    }

    @Test
    fun clearDeviceRevokesAndForgets() {
        DeviceStore(context).save("t", null, 15)
        panel.login("t")
        assertFalse(call("clearDevice").reply().has("rejected"))
        assertNull(panel.device("t"))
        assertFalse(DeviceStore(context).hasDevice())
    }

    @Test
    fun requestNotificationsAsksThenReportsTheAnswer() {
        val replies = call("requestNotifications")
        idleUntil { shadowOf(activity).lastRequestedPermission != null }
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        assertEquals("granted", replies.reply().getString("notifications"))
    }

    @Test
    fun openExternalRejectsAnEmptyUrlAndOpensAnHttpsLink() {
        assertEquals("INVALID_ARGUMENT", call("openExternal", JSObject().put("url", "")).reply().getString("code"))
        assertFalse(call("openExternal", JSObject().put("url", "https://example.org/page")).reply().has("rejected"))
        assertEquals(Uri.parse("https://example.org/page"), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun smsCodeStartsUnavailableWithoutPlayServicesAndTheConsentResolvesOrIsDenied() {
        assertEquals("UNAVAILABLE", call("startSmsCode").reply().getString("code"))

        // Play services' part: the broadcast, then the consent screen's answer.
        fun consent(result: Int, message: String?): JSONObject {
            val replies = call("startSmsCode")
            val receiver = { shadowOf(activity.application).registeredReceivers.firstOrNull { it.intentFilter.hasAction(SmsRetriever.SMS_RETRIEVED_ACTION) } }
            // Waits without idling the main looper, where the failed start's UNAVAILABLE is queued.
            val end = System.currentTimeMillis() + 5_000
            while (receiver() == null && System.currentTimeMillis() < end) Thread.sleep(10)
            val consentScreen = Intent("com.google.android.gms.auth.api.phone.ACTION_USER_CONSENT")
            receiver()!!.broadcastReceiver.onReceive(
                activity,
                Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                    .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
                    .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consentScreen),
            )
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(consentScreen.action, started.intent.action)
            shadowOf(activity).receiveResult(started.intent, result, Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message))
            return replies.reply()
        }
        assertEquals("482917", consent(Activity.RESULT_OK, "کد ورود شما: ۴۸۲۹۱۷").getString("code"))
        assertEquals("DENIED", consent(Activity.RESULT_CANCELED, null).getString("code"))
    }

    @Test
    fun smsCodesAndPanelLinksFollowTheirRules() {
        assertEquals("5821", SmsCode.extract("code 5821."))
        assertEquals("1234", SmsCode.extract("رمز ١٢٣٤"))
        assertNull(SmsCode.extract("123456789"))
        assertNull(SmsCode.extract("code 123"))

        assertTrue(AppIdentity.isPanel("HTTPS://App.Academy.Example/x"))
        assertFalse(AppIdentity.isPanel("https://app.academy.example:443/"))
        assertFalse(AppIdentity.isPanel("https://user@app.academy.example/"))
        assertFalse(AppIdentity.isPanel("http://app.academy.example/"))

        assertEquals("https://app.academy.example/a?b=1", AppIdentity.resolveLink(" /a?b=1 "))
        assertEquals("https://app.academy.example/c", AppIdentity.resolveLink("https://app.academy.example/c"))
        assertEquals("https://app.academy.example", AppIdentity.resolveLink("//evil.example/x"))
        assertEquals("https://app.academy.example", AppIdentity.resolveLink(""))
    }
}
