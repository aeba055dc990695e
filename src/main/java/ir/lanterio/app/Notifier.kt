package ir.lanterio.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject

/** The app's notification channels and the notifications the sync fetches. */
object Notifier {
    /** The link a tapped notification hands to MainActivity. */
    const val EXTRA_LINK = "link"

    private const val FALLBACK = "announcements"
    private val channels = mapOf(
        "announcements" to R.string.channel_announcements,
        "classes" to R.string.channel_classes,
        "exams" to R.string.channel_exams,
        "payments" to R.string.channel_payments,
        "support" to R.string.channel_support,
    )

    fun ensureChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        context.getSystemService(NotificationManager::class.java).createNotificationChannels(
            channels.map { (id, name) ->
                NotificationChannel(id, context.getString(name), NotificationManager.IMPORTANCE_DEFAULT)
            },
        )
    }

    /** Posts one fetched item; an unknown channel falls back to announcements. */
    fun post(context: Context, item: JSONObject) {
        val id = item.optString("id").hashCode()
        val channel = item.optString("channel").takeIf { it in channels } ?: FALLBACK
        val body = item.optString("body")
        val open = Intent(context, MainActivity::class.java)
            .putExtra(EXTRA_LINK, if (item.isNull("link")) null else item.optString("link"))
        val tap = PendingIntent.getActivity(
            context, id, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_stat_academy)
            .setContentTitle(item.optString("title"))
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(id, notification)
    }
}
