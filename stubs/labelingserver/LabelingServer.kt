// Stand-in for the labeling/distribution server behind LabelingServerApi: it hands out the asset
// list, the system configuration, the agreement documents, the help guides, the user's manual,
// their version numbers and the in-app messaging allow-list. It listens on 127.0.0.1 only, answers
// from the data files under labelingserver/files (on the classpath) and keeps in memory what it is
// sent (PUT bodies replace a file until stop; every request is logged).
package labelingserver

import com.sun.net.httpserver.HttpExchange
import loopback.LoopbackServer
import java.io.ByteArrayOutputStream
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Paths (relative to the base URL):
 * - `Payloads/.../Assets/<app version>/<name>.json`: the asset list (files/assetlist.json);
 * - `Android/Config/<name>.json`: the system configuration (files/config.json);
 * - `<path>.zip`: `<path>.html` packed alone in a zip (agreements, guides, manuals);
 * - any other `<path>.json|.txt|.html` under files/ as it is (versions, allow-list).
 * Leading `//` lines in .json and .txt files are notes and are not served; .txt bodies are trimmed.
 * `${name}` in served JSON becomes the value given to [setVariable]; `${labelingServer}` is this
 * server's own base URL. Anything else answers 404.
 */
class LabelingServer : LoopbackServer() {
    private val sent = ConcurrentHashMap<String, ByteArray>()
    private val variables = ConcurrentHashMap<String, String>()
    private val log = Collections.synchronizedList(mutableListOf<String>())

    /** "http://127.0.0.1:<port>/" while started, else null. */
    @Volatile
    var baseUrl: String? = null
        private set

    override fun start(port: Int): String = super.start(port).also { baseUrl = it }

    override fun forget() {
        baseUrl = null
        sent.clear()
    }

    /** Replaces the file at [path] (e.g. "Android/Agreement/terms_of_use_version.txt") until stop. */
    fun put(path: String, body: String) {
        sent[requireNotNull(fileName(path)) { "not a served file name: $path" }] = body.toByteArray()
    }

    /** Fills `${name}` in the served JSON, e.g. ("accountServer", that stand-in's base URL). */
    fun setVariable(name: String, value: String) {
        variables[name] = value
    }

    /** Requests seen so far, as "GET /path?query". */
    fun requests(): List<String> = synchronized(log) { log.toList() }

    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        log += "${exchange.requestMethod} ${exchange.requestURI}"
        when (exchange.requestMethod) {
            "GET" -> {
                val reply = find(path)
                if (reply == null) {
                    send(exchange, 404, "text/plain; charset=utf-8", "not found\n".toByteArray())
                } else {
                    send(exchange, 200, reply.first, reply.second)
                }
            }
            "PUT" -> {
                val name = fileName(path)
                if (name == null) {
                    send(exchange, 404, "text/plain; charset=utf-8", "not found\n".toByteArray())
                } else {
                    sent[name] = exchange.requestBody.readBytes()
                    exchange.sendResponseHeaders(204, -1)
                }
            }
            else -> send(exchange, 405, "text/plain; charset=utf-8", "method not allowed\n".toByteArray())
        }
    }

    /** Content type and body for a GET of [path], or null for 404. */
    private fun find(path: String): Pair<String, ByteArray>? {
        val name = when {
            path.startsWith("Payloads/") && path.contains("/Assets/") && path.endsWith(".json") -> "assetlist.json"
            path.startsWith("Android/Config/") && path.endsWith(".json") -> "config.json"
            else -> fileName(path) ?: return null
        }
        if (name.endsWith(".zip")) {
            read(name)?.let { return ZIP to it }
            val html = name.removeSuffix(".zip") + ".html"
            return read(html)?.let { ZIP to zip(html.substringAfterLast('/'), it) }
        }
        val body = read(name) ?: return null
        return when (name.substringAfterLast('.')) {
            "json" -> "application/json; charset=utf-8" to fill(withoutNotes(body)).toByteArray()
            "txt" -> "text/plain; charset=utf-8" to withoutNotes(body).trim().toByteArray()
            else -> "text/html; charset=utf-8" to body
        }
    }

    private fun read(name: String): ByteArray? =
        sent[name] ?: javaClass.getResourceAsStream("/labelingserver/files/$name")?.use { it.readBytes() }

    private fun withoutNotes(body: ByteArray): String =
        String(body, Charsets.UTF_8).lines().dropWhile { it.trimStart().startsWith("//") }.joinToString("\n")

    private fun fill(json: String): String = VARIABLE.replace(json) { match ->
        val key = match.groupValues[1]
        (if (key == "labelingServer") baseUrl else variables[key]) ?: match.value
    }

    private fun zip(entryName: String, body: ByteArray): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry(entryName))
            zip.write(body)
            zip.closeEntry()
        }
        return bytes.toByteArray()
    }

    companion object {
        private const val ZIP = "application/zip"
        private val VARIABLE = Regex("""\$\{(\w+)\}""")
        // Folders without dots, one dot in the file name: no "..", no folder listings.
        private val FILE_NAME = Regex("""([A-Za-z0-9_-]+/)*[A-Za-z0-9_-]+\.(json|txt|html|zip)""")

        private fun fileName(path: String): String? = path.takeIf { FILE_NAME.matches(it) }

        /** Manual try: `LabelingServer [port]`; runs until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = LabelingServer()
            val url = server.start(args.firstOrNull()?.toInt() ?: 0)
            Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
            println("Labeling server stand-in at $url")
            println("  asset list:    ${url}Payloads/Mobile/App/Android/Assets/1.0/assetlist.json")
            println("  configuration: ${url}Android/Config/app_config.json")
            println("  a document:    ${url}Android/Agreement/terms_of_use.zip")
            println("  its version:   ${url}Android/Agreement/terms_of_use_version.txt")
            Thread.currentThread().join()
        }
    }
}
