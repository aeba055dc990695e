package ir.lanterio.app

import android.content.Context
import android.net.Uri
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.json.JSONArray
import java.io.IOException

/** Reports this device's changes to the panel, then fetches and posts new notifications. */
class NotificationSyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val store = DeviceStore(applicationContext)
        val credential = store.read() ?: return Result.success()
        return try {
            DeviceSession.reportIfNeeded(store, credential.token)
            val query = credential.cursor?.let { "?cursor=" + Uri.encode(it) }.orEmpty()
            val reply = PanelApi.call("GET", "/client/app-devices/self/notifications$query", credential.token)
            if (reply.code == 401) {
                // The panel no longer knows this device.
                DeviceSession.forget(applicationContext)
                return Result.success()
            }
            val data = reply.data
            if (!reply.ok || data == null) return Result.failure()
            val items = data.optJSONArray("items") ?: JSONArray()
            for (i in 0 until items.length()) {
                Notifier.post(applicationContext, items.getJSONObject(i))
            }
            if (!data.isNull("cursor")) store.updateCursor(data.getString("cursor"))
            val poll = data.optInt("pollMinutes", credential.pollMinutes)
            if (poll != credential.pollMinutes) {
                store.updatePoll(poll)
                SyncScheduler.schedule(applicationContext, poll, replace = true)
            }
            Result.success()
        } catch (e: IOException) {
            Result.retry()
        }
    }
}
