package ir.lanterio.app

import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL

/** The panel's JSON API. */
object PanelApi {
    private const val TIMEOUT_MS = 15_000

    /** [ok] for a 2xx reply; [data] is the reply's JSON object, null when there is none. */
    class Response(val ok: Boolean, val code: Int, val data: JSONObject?)

    /** The system property `academy.panelUrl` points the app at another panel. */
    private val base: String
        get() = System.getProperty("academy.panelUrl")?.trimEnd('/') ?: AppIdentity.panelUrl

    /** Throws IOException when the panel cannot be reached. */
    @Throws(IOException::class)
    fun call(method: String, path: String, token: String? = null, body: JSONObject? = null): Response {
        val connection = URL(base + path).openConnection() as HttpURLConnection
        try {
            try {
                connection.requestMethod = method
            } catch (e: ProtocolException) {
                // Java's own HttpURLConnection, unlike Android's, has no PATCH.
                connection.requestMethod = "POST"
                connection.setRequestProperty("X-HTTP-Method-Override", method)
            }
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("User-Agent", AppIdentity.userAgent)
            connection.setRequestProperty("Accept", "application/json")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            val data = try {
                JSONObject(text)
            } catch (e: JSONException) {
                null
            }
            return Response(code in 200..299, code, data)
        } finally {
            connection.disconnect()
        }
    }
}
