// Stand-in for the academy panel's server, which can't be had here. It serves on 127.0.0.1, on a
// free port, exactly the endpoints the app calls ("Panel API" in ../shared/NOTES.md), with real
// state: devices by token (added by whoever plays the panel's login), what each device reported,
// revocation, a queue of notifications per device read after a cursor, and a latest release
// held against the caller's versionCode, with its APK's bytes.
package ir.lanterio.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class PanelStandIn : AutoCloseable {
    class Device {
        @Volatile var versionCode: Int? = null
        @Volatile var versionName: String? = null
        @Volatile var fcmToken: String? = null
        @Volatile var reports = 0
        @Volatile var pollMinutes = 15
        val notifications = CopyOnWriteArrayList<JSONObject>()
    }

    /** Callers below [minimumCode] must update; [apk] null means only the store has it. */
    class Release(val code: Int, val name: String, val notes: String, val minimumCode: Int, val apk: ByteArray?, val storeUrl: String?)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val devices = ConcurrentHashMap<String, Device>()

    @Volatile var release: Release? = null
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/", ::handle)
        server.start()
    }

    /** Plays the panel's login: a device joins under [token]. */
    fun login(token: String): Device = Device().also { devices[token] = it }

    fun device(token: String): Device? = devices[token]

    fun queue(token: String, channel: String, title: String, body: String, link: String?) {
        val device = devices.getValue(token)
        device.notifications += JSONObject().put("id", "n${device.notifications.size + 1}")
            .put("channel", channel).put("title", title).put("body", body).put("link", link ?: JSONObject.NULL)
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) = exchange.use {
        // Java's HttpURLConnection has no PATCH: the app then sends POST with this header.
        val method = it.requestHeaders.getFirst("X-HTTP-Method-Override") ?: it.requestMethod
        val query = it.requestURI.rawQuery.orEmpty().split('&').filter(String::isNotEmpty)
            .associate { pair -> pair.substringBefore('=') to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8") }
        val token = it.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val device = token?.let(devices::get)
        val path = it.requestURI.path
        val reply: Any? = when {
            path == "/client/version/check" && method == "GET" -> check(query["versionCode"]?.toIntOrNull() ?: 0)
            path.startsWith("/apk/") && method == "GET" -> release?.let { latest -> latest.apk?.takeIf { path == "/apk/${latest.code}.apk" } }
            !path.startsWith("/client/app-devices/self") -> null
            device == null -> 401
            path == "/client/app-devices/self" && method == "PATCH" -> report(device, JSONObject(it.requestBody.reader().readText()))
            path == "/client/app-devices/self" && method == "DELETE" -> JSONObject().put("revoked", devices.remove(token) != null)
            path == "/client/app-devices/self/notifications" && method == "GET" -> after(device, query["cursor"])
            else -> null
        }
        when (reply) {
            is JSONObject -> send(it, 200, "application/json", reply.toString().toByteArray())
            is ByteArray -> send(it, 200, "application/vnd.android.package-archive", reply)
            401 -> send(it, 401, "application/json", """{"error":"unknown device"}""".toByteArray())
            else -> send(it, 404, "application/json", """{"error":"not found"}""".toByteArray())
        }
    }

    private fun report(device: Device, body: JSONObject): JSONObject {
        if (body.has("appVersionCode")) device.versionCode = body.getInt("appVersionCode")
        if (body.has("appVersionName")) device.versionName = body.getString("appVersionName")
        if (body.has("fcmToken")) device.fcmToken = body.getString("fcmToken")
        device.reports++
        return JSONObject().put("ok", true)
    }

    private fun after(device: Device, cursor: String?): JSONObject {
        val all = device.notifications.toList()
        val from = cursor?.toIntOrNull()?.coerceIn(0, all.size) ?: 0
        return JSONObject().put("items", JSONArray(all.drop(from)))
            .put("cursor", all.size.toString()).put("pollMinutes", device.pollMinutes)
    }

    private fun check(versionCode: Int): JSONObject {
        val latest = release ?: return JSONObject().put("updateAvailable", false).put("forceUpdate", false)
        return JSONObject()
            .put("updateAvailable", latest.code > versionCode)
            .put("forceUpdate", versionCode < latest.minimumCode)
            .put("latestVersionCode", latest.code)
            .put("latestVersionName", latest.name)
            .put("releaseNotes", latest.notes)
            .put("downloadUrl", if (latest.apk != null) "$url/apk/${latest.code}.apk" else JSONObject.NULL)
            .put("storeUrl", latest.storeUrl ?: JSONObject.NULL)
    }

    private fun send(exchange: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
