// Stand-in scaffolding shared by the server stand-ins in stubs/: a small HTTP server on 127.0.0.1 whose
// requests the subclass answers; stopping it forgets what it kept.
package loopback

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

abstract class LoopbackServer {
    private var server: HttpServer? = null

    /** Starts on the given port (0 picks a free one) and returns the base URL, ending in "/". */
    @Synchronized
    open fun start(port: Int = 0): String {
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
        forget()
    }

    /** Answers one request; the exchange is closed afterwards. */
    protected abstract fun handle(exchange: HttpExchange)

    /** Drops what the server kept, once it has stopped. */
    protected abstract fun forget()

    protected fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    protected fun send(exchange: HttpExchange, status: Int, body: JsonObject) =
        send(exchange, status, "application/json", body.toString().toByteArray())
}
