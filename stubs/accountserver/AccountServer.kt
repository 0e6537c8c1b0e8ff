// Stand-in for the account server behind ServiceDirectory.numeraWebApi() (the system
// configuration's newYuUrl). It listens on 127.0.0.1 only and answers from what it holds in
// memory; so far it serves the phone/OS compatibility rating (POST config).
package accountserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * `POST config` with the device's model and manufacturer answers the rating held for that device
 * by [rate]: `compatibility.app.action` is the status value (0 compatible, 1 untested,
 * 2 incompatible) and `actionCode` its reason. A device with no rating is untested (action 1,
 * code 0). Anything else answers 404.
 */
class AccountServer {
    private var server: HttpServer? = null
    private val ratings = ConcurrentHashMap<String, Pair<Int, Int>>()

    /** Starts on the given port (0 picks a free one) and returns the base URL, ending in "/". */
    @Synchronized
    fun start(port: Int = 0): String {
        check(server == null) { "already started" }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}/"
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        ratings.clear()
    }

    /** Rates the phone [manufacturer] [model]: [action] is the status value, [actionCode] its reason. */
    fun rate(manufacturer: String, model: String, action: Int, actionCode: Int) {
        ratings["$manufacturer/$model"] = action to actionCode
    }

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST" || exchange.requestURI.path != "/config") {
            send(exchange, 404, JsonObject())
            return
        }
        val device = Gson().fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java)
        val (action, actionCode) = ratings[
            "${device.get("deviceManufacturer")?.asString}/${device.get("deviceModel")?.asString}"
        ] ?: (1 to 0)
        val app = JsonObject().apply {
            addProperty("action", action.toString())
            addProperty("actionCode", actionCode.toString())
        }
        val result = JsonObject().apply { add("compatibility", JsonObject().apply { add("app", app) }) }
        send(exchange, 200, JsonObject().apply {
            addProperty("status", 0)
            add("result", result)
        })
    }

    private fun send(exchange: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
