// Stand-in for the troubleshooting upload server behind OneStepApi (the one_step_server_url
// setting of network.NetworkModule). It listens on 127.0.0.1 only, knows the support cases it is
// given with their access codes, and keeps in memory the zips uploaded for them.
package onestepserver

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import loopback.LoopbackServer
import java.io.ByteArrayInputStream
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream

/**
 * `POST oauth2/token` with a signed assertion (`grant_type` JWT bearer) answers a bearer access
 * token. `POST apexrest/UploadZipLogs` with that token takes a zip whose `case.txt` names the case
 * (`case_number=`) and its access code (`verification_code=`): a case opened with [openCase] and
 * its code answer Code 0 and the zip is kept ([uploads]); anything else answers Code 1
 * (unauthorized). Other requests answer 404.
 */
class OneStepServer : LoopbackServer() {
    private val cases = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()

    /** The zips kept, by case number. */
    val uploads = ConcurrentHashMap<String, ByteArray>()

    override fun forget() {
        cases.clear()
        tokens.clear()
        uploads.clear()
    }

    /** Opens the support case [caseNumber], whose uploads must carry [accessCode]. */
    fun openCase(caseNumber: String, accessCode: String) {
        cases[caseNumber] = accessCode
    }

    override fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return send(exchange, 404, JsonObject())
        when (exchange.requestURI.path) {
            "/oauth2/token" -> {
                val form = exchange.requestBody.reader().readText().split("&").associate {
                    val (name, value) = (it.split("=", limit = 2) + "").take(2)
                    name to URLDecoder.decode(value, "UTF-8")
                }
                if (form["assertion"].orEmpty().split(".").size != 3) return send(exchange, 400, JsonObject())
                val token = UUID.randomUUID().toString()
                tokens.add(token)
                send(exchange, 200, JsonObject().apply {
                    addProperty("access_token", token)
                    addProperty("token_type", "Bearer")
                })
            }
            "/apexrest/UploadZipLogs" -> {
                val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
                if (token !in tokens) return send(exchange, 401, JsonObject())
                val zip = exchange.requestBody.readBytes()
                val case = caseLines(zip)
                val caseNumber = case["case_number"]
                val accepted = caseNumber != null && cases[caseNumber] == case["verification_code"]
                if (accepted) uploads[caseNumber!!] = zip
                send(exchange, 200, JsonObject().apply {
                    addProperty("Code", if (accepted) 0 else 1)
                    addProperty("Message", if (accepted) "uploaded" else "unknown case or access code")
                })
            }
            else -> send(exchange, 404, JsonObject())
        }
    }

    /** The name=value lines of the zip's case.txt. */
    private fun caseLines(zip: ByteArray): Map<String, String> {
        ZipInputStream(ByteArrayInputStream(zip)).use { stream ->
            while (true) {
                val entry = stream.nextEntry ?: return emptyMap()
                if (entry.name == "case.txt") {
                    return stream.reader().readLines().filter { "=" in it }
                        .associate { it.substringBefore("=") to it.substringAfter("=") }
                }
            }
        }
    }

}
