package ir.lanterio.app

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.os.BundleCompat
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import java.util.concurrent.Executors

/**
 * Native features exposed to the web layer as the AcademyApp plugin.
 */
@CapacitorPlugin(
    name = "AcademyApp",
    permissions = [
        Permission(
            alias = "notifications",
            strings = [Manifest.permission.POST_NOTIFICATIONS],
        ),
    ],
)
class AcademyAppPlugin : Plugin() {

    // One receiver per SMS call, torn down when the call ends either way.
    private var smsReceiver: BroadcastReceiver? = null
    private var smsCall: PluginCall? = null

    // Runs storage and network work off the calling thread.
    private val io = Executors.newSingleThreadExecutor()

    @PluginMethod
    fun getInfo(call: PluginCall) {
        val store = DeviceStore(context)

        val info = JSObject()
            .put("versionCode", AppIdentity.versionCode)
            .put("versionName", AppIdentity.versionName)
            .put("hasDevice", store.read() != null)
            .put("notifications", notificationState())

        // The key is left out, not set to null, when no token is stored.
        store.fcmToken?.let { info.put("fcmToken", it) }
        call.resolve(info)
    }

    /**
     * Stores the device credential the panel registered, then schedules
     * polling and syncs once.
     */
    @PluginMethod
    fun setDevice(call: PluginCall) {
        val token = call.getString("token")?.trim()
        // The token is trimmed first, so a whitespace-only token is rejected too.
        if (token.isNullOrEmpty()) {
            call.reject("token is required", "INVALID_ARGUMENT")
            return
        }

        val cursor = call.getString("cursor")
        // A missing pollMinutes falls back to DEFAULT_POLL (15 minutes).
        val pollMinutes = call.getInt("pollMinutes") ?: DeviceStore.DEFAULT_POLL

        // Storage and scheduling run off the calling thread.
        val appContext = context.applicationContext
        io.execute {
            val store = DeviceStore(appContext)

            // A replaced credential is revoked first.
            store.read()?.token?.takeIf { it != token }?.let(DeviceSession::revoke)

            store.save(token, cursor, pollMinutes)
            SyncScheduler.schedule(appContext, pollMinutes, replace = true)
            // Sync once right away instead of waiting for the first interval.
            SyncScheduler.syncNow(appContext)
            // The call resolves on the io thread, only after the credential is saved and polling
            // is scheduled.
            call.resolve()
        }
    }

    /**
     * Revokes the stored device credential and forgets it.
     */
    @PluginMethod
    fun clearDevice(call: PluginCall) {
        val appContext = context.applicationContext
        io.execute {
            DeviceStore(appContext).read()?.token?.let(DeviceSession::revoke)
            DeviceSession.forget(appContext)
            call.resolve()
        }
    }

    @PluginMethod
    fun requestNotifications(call: PluginCall) {
        // Below Android 13, or once granted, there is nothing to ask, so the call resolves with
        // the current state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            getPermissionState(ALIAS) != PermissionState.GRANTED
        ) {
            requestPermissionForAlias(ALIAS, call, "notificationsResult")
        } else {
            call.resolve(JSObject().put("notifications", notificationState()))
        }
    }

    @PermissionCallback
    private fun notificationsResult(call: PluginCall) {
        call.resolve(JSObject().put("notifications", notificationState()))
    }

    /**
     * Starts the SMS User Consent flow; the call resolves with the code or
     * rejects with a reason.
     */
    @PluginMethod
    fun startSmsCode(call: PluginCall) {
        // Any pending SMS call is rejected with CANCELLED and its receiver removed, so at most one
        // call and one receiver are live.
        finishSms("CANCELLED")
        smsCall = call

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) = onSmsBroadcast(intent)
        }
        smsReceiver = receiver

        // Exported, but only a sender holding the Play services SEND
        // permission can deliver to it.
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
            "com.google.android.gms.auth.api.phone.permission.SEND",
            null,
            ContextCompat.RECEIVER_EXPORTED,
        )

        // A failed start rejects the call with UNAVAILABLE and drops the receiver.
        SmsRetriever.getClient(context).startSmsUserConsent(null)
            .addOnFailureListener { finishSms("UNAVAILABLE") }
    }

    private fun onSmsBroadcast(intent: Intent) {
        if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
        val extras = intent.extras ?: return
        val status = BundleCompat.getParcelable(
            extras,
            SmsRetriever.EXTRA_STATUS,
            Status::class.java,
        )
        // A broadcast arriving after the call has ended is ignored.
        val call = smsCall ?: return

        when (status?.statusCode) {
            CommonStatusCodes.SUCCESS -> {
                val consent = BundleCompat.getParcelable(
                    extras,
                    SmsRetriever.EXTRA_CONSENT_INTENT,
                    Intent::class.java,
                )

                // The receiver is done once the consent intent arrives.
                unregisterSms()

                if (consent == null) {
                    finishSms("UNAVAILABLE")
                } else {
                    // Cleared before handing off, so a later finishSms cannot reject a call the
                    // consent screen now owns; smsConsentResult settles it.
                    smsCall = null
                    startActivityForResult(call, consent, "smsConsentResult")
                }
            }
            CommonStatusCodes.TIMEOUT -> finishSms("TIMEOUT")
            else -> finishSms("UNAVAILABLE")
        }
    }

    @ActivityCallback
    private fun smsConsentResult(call: PluginCall, result: ActivityResult) {
        // Any result other than RESULT_OK, including the user backing out, rejects with DENIED.
        if (result.resultCode != Activity.RESULT_OK) {
            call.reject("SMS consent denied", "DENIED")
            return
        }
        val message = result.data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
        val code = SmsCode.extract(message)
        if (code == null) {
            call.reject("No code in the message", "NO_CODE")
            return
        }
        call.resolve(JSObject().put("code", code))
    }

    private fun finishSms(reason: String) {
        unregisterSms()
        val call = smsCall ?: return
        smsCall = null
        // The reason doubles as the message and the error code, e.g. TIMEOUT.
        call.reject(reason, reason)
    }

    private fun unregisterSms() {
        val receiver = smsReceiver ?: return
        smsReceiver = null
        try {
            context.unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            // Already gone — nothing to do about it.
        }
    }

    /**
     * Opens a URL with whatever app handles it.
     */
    @PluginMethod
    fun openExternal(call: PluginCall) {
        val url = call.getString("url")?.trim()
        if (url.isNullOrEmpty()) {
            call.reject("url is required", "INVALID_ARGUMENT")
            return
        }

        activity.runOnUiThread {
            if (ExternalOpener.open(activity, url, true)) {
                call.resolve()
            } else {
                call.reject("No app can open this link", "NO_HANDLER")
            }
        }
    }

    override fun shouldOverrideLoad(url: Uri): Boolean? {
        // A URL without a scheme is left to the WebView.
        val scheme = url.scheme?.lowercase() ?: return null

        // Left to the WebView.
        if (scheme in INTERNAL_SCHEMES) return null

        // Panel pages load inside the app.
        if (AppIdentity.isPanel(url)) return null

        // The app's own bridge origin serves the bundled content.
        if (url.host == bridge.host && scheme == bridge.scheme) return null

        // Everything else is handed to another app.
        if (!ExternalOpener.open(activity, url.toString())) {
            Toast.makeText(activity, R.string.no_app_to_open, Toast.LENGTH_SHORT).show()
        }
        // Returns true even when no app could open the link, so the WebView never loads an
        // external link; the toast reports the failure.
        return true
    }

    override fun handleOnDestroy() {
        // A pending SMS call is rejected before the executor stops taking new tasks; tasks already
        // queued still run.
        finishSms("CANCELLED")
        io.shutdown()
    }

    private fun notificationState(): String {
        val enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()

        // Below Android 13 there is no runtime permission, only the app's
        // notification setting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return if (enabled) "granted" else "denied"
        }
        // Granted but switched off in settings still reports denied; any other state, such as not
        // yet asked, reports prompt.
        return when (getPermissionState(ALIAS)) {
            PermissionState.GRANTED -> if (enabled) "granted" else "denied"
            PermissionState.DENIED -> "denied"
            else -> "prompt"
        }
    }

    companion object {
        private const val ALIAS = "notifications"

        // Schemes the WebView handles itself.
        private val INTERNAL_SCHEMES = setOf("blob", "data", "about", "javascript")
    }
}
