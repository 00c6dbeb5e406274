// Stand-in for the CloudBase gateway, a server that can't be had here: sign-in and the REST tables
// 5_UserBooking, 2_TankInfo and 10_RemindLog, held in memory on a free local port, with only what the
// plug-in calls. Every reply is computed from its tables and the request.
package cloudbase

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CloudBaseStandIn(private val username: String, private val password: String) {
    private val tables = HashMap<String, MutableList<JSONObject>>()
    /**
     * One token lasts as long as the server, and the sign-in reply carries no expires_in, whereas
     * the gateway's access tokens expire.
     */
    private val token = UUID.randomUUID().toString()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        for (name in listOf("5_UserBooking", "2_TankInfo", "10_RemindLog")) tables[name] = ArrayList()
        server.createContext("/auth/v1/signin") { exchange -> answer(exchange) { signIn(it) } }
        server.createContext("/v1/rdb/rest/") { exchange -> answer(exchange) { rest(it) } }
    }

    // Seeds the tables from {"5_UserBooking": [rows], "2_TankInfo": [rows], ...}.
    @Synchronized
    fun load(json: String): CloudBaseStandIn {
        val seed = JSONObject(json)
        for (name in seed.keys()) {
            val rows = seed.getJSONArray(name)
            tables.getValue(name).addAll((0 until rows.length()).map { rows.getJSONObject(it) })
        }
        return this
    }

    // The rows themselves, as a console on the database would show and change them.
    @Synchronized
    fun rows(table: String): List<JSONObject> = tables.getValue(table).toList()

    fun start(): CloudBaseStandIn {
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private class Reply(val code: Int, val body: String?)

    private fun answer(exchange: HttpExchange, handle: (HttpExchange) -> Reply) {
        val reply = try {
            synchronized(this) { handle(exchange) }
        } catch (e: JSONException) {
            Reply(400, JSONObject().put("error", e.message).toString())
        }
        val bytes = reply.body?.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.code, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    private fun signIn(exchange: HttpExchange): Reply {
        val account = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        if (exchange.requestMethod != "POST") return Reply(405, null)
        if (account.optString("username") != username || account.optString("password") != password) {
            return Reply(401, """{"error":"invalid_grant"}""")
        }
        return Reply(200, JSONObject().put("access_token", token).put("token_type", "Bearer").toString())
    }

    private fun rest(exchange: HttpExchange): Reply {
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") {
            return Reply(401, """{"error":"unauthenticated"}""")
        }
        val table = tables[exchange.requestURI.path.removePrefix("/v1/rdb/rest/")] ?: return Reply(404, null)
        val filters = HashMap<String, String>()
        var select: List<String>? = null
        for (pair in exchange.requestURI.rawQuery?.split("&").orEmpty()) {
            val column = URLDecoder.decode(pair.substringBefore("="), "UTF-8")
            val value = URLDecoder.decode(pair.substringAfter("=", ""), "UTF-8")
            when {
                column == "select" -> select = value.split(",")
                // Only eq. filters are understood here and any other operator gets 400, whereas
                // the gateway's REST tables also accept operators such as gt. and in.
                value.startsWith("eq.") -> filters[column] = value.removePrefix("eq.")
                else -> return Reply(400, JSONObject().put("error", "unsupported filter $pair").toString())
            }
        }
        val matching = table.filter { row -> filters.all { (column, value) -> matches(row.opt(column), value) } }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        return when (exchange.requestMethod) {
            "GET" -> Reply(200, JSONArray(matching.map { row -> select?.let { JSONObject(row, it.toTypedArray()) } ?: row }).toString())
            "PATCH" -> {
                val changes = JSONObject(body)
                for (row in matching) for (column in changes.keys()) row.put(column, changes.get(column))
                Reply(204, null)
            }
            "POST" -> {
                table.add(JSONObject(body))
                Reply(201, null)
            }
            else -> Reply(405, null)
        }
    }

    private fun matches(stored: Any?, value: String): Boolean =
        stored != null && stored != JSONObject.NULL &&
            (stored.toString() == value || (stored is Number && value.toDoubleOrNull() == stored.toDouble()))
}
