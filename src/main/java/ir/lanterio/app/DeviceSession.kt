package ir.lanterio.app

import android.content.Context
import org.json.JSONObject
import java.io.IOException

/**
 * Session state of this device towards the panel: local pairing data and what has been
 * reported to the server.
 */
internal object DeviceSession {

    /**
     * Detaches this device locally without touching server state, so the next login takes a
     * fresh pairing.
     */
    fun forget(context: Context) {
        DeviceStore(context).clear()
        SyncScheduler.cancel(context)
    }

    /** Withdraws this phone's standing as an enrolled device. Best effort: failures are ignored. */
    fun revoke(token: String) {
        try {
            PanelApi.call("DELETE", "/client/app-devices/self", token)
        } catch (e: Exception) {
        }
    }

    /**
     * Refreshes what the panel knows about this device.
     *
     * Reports only what changed, and marks it as reported only on success, so a failed write is
     * sent again on a later call.
     */
    @Throws(IOException::class)
    fun reportIfNeeded(store: DeviceStore, token: String) {
        val body = JSONObject()
        val versionChanged = store.reportedVersion != AppIdentity.versionCode
        if (versionChanged) {
            body.put("appVersionCode", AppIdentity.versionCode)
            body.put("appVersionName", AppIdentity.versionName)
        }
        val fcmToken = store.fcmToken
        // A null or blank FCM token is never sent, so the panel keeps the last token it was given.
        val fcmChanged = !fcmToken.isNullOrBlank() && fcmToken != store.reportedFcm
        if (fcmChanged) body.put("fcmToken", fcmToken)
        // Nothing changed since the last successful report, so no request is made.
        if (body.length() == 0) return

        // On a non-ok reply or an IOException nothing is marked, so the same fields go out again
        // on the next call.
        if (PanelApi.call("PATCH", "/client/app-devices/self", token, body).ok) {
            if (versionChanged) store.reportedVersion = AppIdentity.versionCode
            if (fcmChanged) store.reportedFcm = fcmToken
        }
    }
}
