// Stand-in for the account server behind ServiceDirectory.numeraWebApi() (the system
// configuration's newYuUrl). It listens on 127.0.0.1 only and answers from what it holds in
// memory: the phone/OS compatibility rating (POST config) and the accounts registered with it
// (sign-in, registration, minor check, password reset and change, profile, consent, sign-out and
// deletion), the server status (POST user/serverstatus) and the data each account uploads (POST upload/records).
package accountserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import loopback.LoopbackServer
import java.net.URLDecoder
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * `POST config` with the device's model and manufacturer answers the rating held for that device
 * by [rate]: `compatibility.app.action` is the status value (0 compatible, 1 untested,
 * 2 incompatible) and `actionCode` its reason. A device with no rating is untested (action 1,
 * code 0).
 *
 * Accounts are kept by user name (the email) with the fields they were registered or updated with,
 * and the types of the consents sent for them (`consents`).
 * Every answer is `{status, result}`; status 0 is success, 10 a wrong user name or password,
 * 12 a user name already registered, 24 an unknown session token, 27 an unknown user name for a
 * password reset. Anything else answers 404.
 *
 * `POST user/serverstatus` answers status 0: the sensor transition status is normal.
 *
 * `POST upload/records` with a session token keeps the records sent for that account (each with its
 * entry), in the order received, and the device settings of the latest upload, and answers their
 * queue tokens as stored; [failUploads] makes the next uploads answer HTTP 500 and keep nothing.
 */
class AccountServer : LoopbackServer() {
    private val ratings = ConcurrentHashMap<String, Pair<Int, Int>>()
    private val accounts = ConcurrentHashMap<String, JsonObject>()
    private val sessions = ConcurrentHashMap<String, String>()
    private val resets = mutableListOf<String>()
    private val uploads = mutableMapOf<String, MutableList<JsonObject>>()
    private val deviceSettings = ConcurrentHashMap<String, JsonObject>()
    @Volatile private var failingUploads = 0

    override fun forget() {
        ratings.clear()
        accounts.clear()
        sessions.clear()
        resets.clear()
        synchronized(uploads) { uploads.clear() }
        deviceSettings.clear()
        failingUploads = 0
    }

    /** The records uploaded for [userName] (token, recordNumber, recordType, entry), oldest first. */
    fun uploads(userName: String): List<JsonObject> = synchronized(uploads) { uploads[userName.lowercase()]?.toList() ?: emptyList() }

    /** The device settings sent with [userName]'s latest upload. */
    fun deviceSettings(userName: String): JsonObject? = deviceSettings[userName.lowercase()]

    /** The next [count] uploads answer HTTP 500 and keep nothing. */
    fun failUploads(count: Int) {
        failingUploads = count
    }

    /** Registers an account as the registration call would: [fields] are its profile fields. */
    fun register(userName: String, password: String, vararg fields: Pair<String, String>) {
        accounts[userName.lowercase()] = JsonObject().apply {
            addProperty("userName", userName)
            addProperty("email", userName)
            addProperty("password", password)
            addProperty("accountId", UUID.randomUUID().toString())
            fields.forEach { (name, value) -> addProperty(name, value) }
        }
    }

    /** The account kept under [userName] (its profile fields and password), or null. */
    fun account(userName: String): JsonObject? = accounts[userName.lowercase()]

    /** True while [userName] has an open session (signed in and not signed out). */
    fun isSignedIn(userName: String): Boolean = sessions.containsValue(userName.lowercase())

    /** Ends [userName]'s open sessions, as when they expire: calls with their tokens answer status 24. */
    fun endSessions(userName: String) {
        sessions.values.removeAll { it == userName.lowercase() }
    }

    /** The user names a password reset was asked for, oldest first. */
    fun passwordResets(): List<String> = synchronized(resets) { resets.toList() }

    /** Rates the phone [manufacturer] [model]: [action] is the status value, [actionCode] its reason. */
    fun rate(manufacturer: String, model: String, action: Int, actionCode: Int) {
        ratings["$manufacturer/$model"] = action to actionCode
    }

    override fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") {
            send(exchange, 404, JsonObject())
            return
        }
        val text = exchange.requestBody.reader().readText()
        // Form posts (minor check, password reset) may carry the app's JSON content-type header too.
        val body = if (!text.trimStart().startsWith("{")) {
            JsonObject().apply {
                text.split('&').filter { it.contains('=') }.forEach {
                    addProperty(URLDecoder.decode(it.substringBefore('='), "UTF-8"), URLDecoder.decode(it.substringAfter('='), "UTF-8"))
                }
            }
        } else {
            Gson().fromJson(text, JsonObject::class.java) ?: JsonObject()
        }
        when (exchange.requestURI.path) {
            "/config" -> config(exchange, body)
            "/user/authenticate" -> authenticate(exchange, body)
            // A repeated check may name the account by its session token instead of its user name.
            "/user/authenticate2" -> authenticate(exchange, body.deepCopy().apply {
                sessions[body.text("userName")]?.let { addProperty("userName", it) }
            })
            "/user/register" -> registerUser(exchange, body)
            "/user/checkminor" -> reply(exchange, 0, JsonPrimitive(isMinor(body.text("dateOfBirth"))))
            "/user/resetpassword" -> resetPassword(exchange, body)
            "/user/changepassword" -> withAccount(exchange, body) { account ->
                account.addProperty("password", body.text("password"))
                reply(exchange, 0, JsonObject())
            }
            "/user/profile" -> withAccount(exchange, body) { reply(exchange, 0, profile(it, body.text("userToken"))) }
            "/user/profile/update" -> withAccount(exchange, body) { account ->
                PROFILE_FIELDS.filter { it != "userName" && body.text(it) != null }
                    .forEach { account.addProperty(it, body.text(it)) }
                reply(exchange, 0, profile(account, body.text("userToken")))
            }
            "/user/consent" -> withAccount(exchange, body) { account ->
                (account.getAsJsonArray("consents") ?: JsonArray().also { account.add("consents", it) }).add(body.text("type"))
                reply(exchange, 0, JsonObject())
            }
            "/user/serverstatus" -> reply(exchange, 0, JsonObject())
            "/user/signout" -> withAccount(exchange, body) {
                sessions.remove(body.text("userToken"))
                reply(exchange, 0, JsonObject())
            }
            "/user/delete" -> withAccount(exchange, body) { account ->
                if (account.text("password") != body.text("password")) {
                    reply(exchange, 10, null)
                } else {
                    accounts.remove(account.text("userName")!!.lowercase())
                    sessions.values.removeAll { it == account.text("userName")!!.lowercase() }
                    reply(exchange, 0, JsonObject())
                }
            }
            "/upload/records" -> if (failingUploads > 0) {
                failingUploads--
                send(exchange, 500, JsonObject())
            } else {
                withAccount(exchange, body) { account ->
                    val records = body.getAsJsonArray("records")?.map { it.asJsonObject } ?: emptyList()
                    synchronized(uploads) { uploads.getOrPut(account.text("userName")!!.lowercase()) { mutableListOf() }.addAll(records) }
                    body.getAsJsonObject("deviceSettings")?.let { deviceSettings[account.text("userName")!!.lowercase()] = it }
                    reply(exchange, 0, JsonObject().apply { add("tokens", JsonArray().apply { records.forEach { add(it.get("token")) } }) })
                }
            }
            else -> send(exchange, 404, JsonObject())
        }
    }

    private fun JsonObject.text(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString

    private fun authenticate(exchange: HttpExchange, body: JsonObject, idName: String = "accountId") {
        val account = body.text("userName")?.let { accounts[it.lowercase()] }
        if (account == null || account.text("password") != body.text("password")) {
            reply(exchange, 10, null)
            return
        }
        val token = UUID.randomUUID().toString()
        sessions[token] = account.text("userName")!!.lowercase()
        reply(exchange, 0, profile(account, token, idName))
    }

    private fun registerUser(exchange: HttpExchange, body: JsonObject) {
        val userName = body.text("userName")
        if (userName.isNullOrEmpty() || body.text("password").isNullOrEmpty()) {
            reply(exchange, 30, null)
            return
        }
        if (accounts.containsKey(userName.lowercase())) {
            reply(exchange, 12, null)
            return
        }
        register(userName, body.text("password")!!, *PROFILE_FIELDS.filter { it != "userName" && body.text(it) != null }
            .map { it to body.text(it)!! }.toTypedArray())
        // A registration answers with the account's id under accountID; every other answer, under accountId.
        authenticate(exchange, body, "accountID")
    }

    private fun resetPassword(exchange: HttpExchange, body: JsonObject) {
        val account = body.text("userName")?.let { accounts[it.lowercase()] }
        if (account == null) {
            reply(exchange, 27, null)
            return
        }
        synchronized(resets) { resets.add(account.text("userName")!!) }
        reply(exchange, 0, JsonObject().apply {
            addProperty("userName", account.text("userName"))
            addProperty("message", "A reset link was sent.")
        })
    }

    /** Runs [answer] with the account of the request's session token; an unknown token is status 24. */
    private fun withAccount(exchange: HttpExchange, body: JsonObject, answer: (JsonObject) -> Unit) {
        val account = body.text("userToken")?.let { sessions[it] }?.let { accounts[it] }
        if (account == null) reply(exchange, 24, null) else answer(account)
    }

    /** The account's profile fields as the app reads them, with the session token. */
    private fun profile(account: JsonObject, token: String?, idName: String = "accountId") = JsonObject().apply {
        addProperty("userToken", token)
        addProperty(idName, account.text("accountId"))
        PROFILE_FIELDS.forEach { addProperty(it, account.text(it)) }
        addProperty("parentFirstName", account.text("guardianFirstName"))
        addProperty("parentLastName", account.text("guardianLastName"))
        addProperty("minorRule", if (account.text("guardianFirstName") != null) 1 else 0)
    }

    /** Under 18 on the day asked; the date comes as yyyyMMdd. */
    private fun isMinor(dateOfBirth: String?): Boolean = dateOfBirth != null &&
        LocalDate.parse(dateOfBirth, DateTimeFormatter.BASIC_ISO_DATE).plusYears(18).isAfter(LocalDate.now())

    private fun reply(exchange: HttpExchange, status: Int, result: com.google.gson.JsonElement?) {
        send(exchange, 200, JsonObject().apply {
            addProperty("status", status)
            if (result != null) add("result", result)
        })
    }

    private fun config(exchange: HttpExchange, device: JsonObject) {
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

    private companion object {
        val PROFILE_FIELDS = listOf("firstName", "lastName", "guardianFirstName", "guardianLastName", "userName", "email", "country", "dateOfBirth")
    }

}
