// Stand-in for the BESS cloud server that the app talks to, which can't be had here. It serves
// health, login, sites, site detail, the app version on offer and the web console pages on
// 127.0.0.1, each answer built from the request and from a JSON data file that a user can edit
// (stubs/cloud-data.json: users, sites with the users who see them, app versions per platform).
// Run alone: see README.md.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class CloudServer(private val dataFile: File, port: Int = 8700) {
    private val sessions = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        // Read on every request, so an edit to the file shows at once.
        val data = JSONObject(dataFile.readText())
        val path = exchange.requestURI.path.trimEnd('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val bearer = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val cookie = exchange.requestHeaders.getFirst("Cookie").orEmpty().split(';')
            .map { it.trim() }.firstOrNull { it.startsWith("bess_session=") }?.substringAfter('=').orEmpty()
        when {
            path == "/api/health" -> send(exchange, 200, JSONObject().put("status", "ok").put("time", Instant.now().toString()))
            path == "/api/auth/login" && exchange.requestMethod == "POST" -> login(exchange, data)
            path == "/api/app/mobile/version" -> {
                val version = data.optJSONObject("app_versions")?.optJSONObject(query["platform"].orEmpty())
                if (version == null) send(exchange, 404, error("no version for this platform")) else send(exchange, 200, version)
            }
            path.startsWith("/api/sites") -> {
                val sites = sitesOf(data, sessions[bearer]) ?: return send(exchange, 401, error("not signed in"))
                val id = path.removePrefix("/api/sites").removePrefix("/")
                if (id.isEmpty()) {
                    send(exchange, 200, JSONArray(sites.onEach { it.remove("events") }))
                } else {
                    val site = sites.firstOrNull { it.optString("site_id") == URLDecoder.decode(id, "UTF-8") }
                    if (site == null) send(exchange, 404, error("no such site")) else send(exchange, 200, site)
                }
            }
            path == "" || path == "/devices" -> {
                val user = sessions[cookie]
                val sites = sitesOf(data, user) ?: return send(exchange, 401, error("not signed in"))
                val shown = sites.filter { query["site_id"] == null || it.optString("site_id") == query["site_id"] }
                val rows = shown.joinToString("") { site ->
                    val summary = site.optJSONObject("summary") ?: JSONObject()
                    "<tr><td>${site.optString("site_name")}</td><td>${site.optString("device_id")}</td>" +
                        "<td>${summary.optString("status")}</td><td>${summary.optString("soc_pct")} %</td></tr>"
                }
                val html = "<!doctype html><html><head><meta charset=\"utf-8\"><title>BESS console</title></head>" +
                    "<body><h1>Devices of $user</h1><table>$rows</table></body></html>"
                send(exchange, 200, html, "text/html; charset=utf-8")
            }
            else -> send(exchange, 404, error("not found"))
        }
    }

    private fun login(exchange: HttpExchange, data: JSONObject) {
        val body = runCatching { JSONObject(exchange.requestBody.readBytes().decodeToString()) }.getOrNull()
        if (body == null || !body.has("username") || !body.has("password")) {
            return send(exchange, 400, error("username and password are required"))
        }
        val users = data.getJSONArray("users")
        val user = (0 until users.length()).map { users.getJSONObject(it) }.firstOrNull {
            it.optString("username") == body.optString("username") && it.optString("password") == body.optString("password")
        } ?: return send(exchange, 401, error("wrong username or password"))
        val token = UUID.randomUUID().toString()
        sessions[token] = user.optString("username")
        val shown = JSONObject()
        for (key in listOf("user_id", "username", "display_name", "role")) shown.put(key, user.opt(key))
        send(exchange, 200, JSONObject().put("session_token", token).put("user", shown))
    }

    // The sites whose "users" list names the signed-in user, without that list; null when nobody is signed in.
    private fun sitesOf(data: JSONObject, username: String?): List<JSONObject>? {
        username ?: return null
        val sites = data.getJSONArray("sites")
        return (0 until sites.length()).map { sites.getJSONObject(it) }
            .filter { site -> site.optJSONArray("users")?.let { users -> (0 until users.length()).any { users.optString(it) == username } } == true }
            .onEach { it.remove("users") }
    }

    private fun error(message: String) = JSONObject().put("error", message)

    private fun send(exchange: HttpExchange, code: Int, body: Any, type: String = "application/json; charset=utf-8") {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

fun main(args: Array<String>) {
    val server = CloudServer(File(args.getOrElse(1) { "stubs/cloud-data.json" }), args.getOrNull(0)?.toInt() ?: 8700)
    println("BESS cloud stand-in on ${server.url}")
    Thread.currentThread().join()
}
