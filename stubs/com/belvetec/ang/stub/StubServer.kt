// Stub back end for this host: the account, payment and subscription API that YakPay calls, the
// subscription content and the update manifest, none of which can be had here. One small HTTP
// server on 127.0.0.1 with its state in memory; every reply is computed from the request and that
// state. Paths and fields come from the callers in YakPay, UpdateCheckerManager and the
// subscription import. Payments stay unpaid until a test's own call marks them paid.
package com.belvetec.ang.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class StubServer : AutoCloseable {

    class Account(val id: Int, val yakId: String) {
        var email: String? = null
        var password: String? = null
        var balance = 0 // kopecks
        var subToken: String? = null
        var expireAt = 0L // epoch seconds
        var tariff: String? = null
        var deviceLimit = 1
        var downloaded = 0L
        val devices = LinkedHashMap<String, Pair<String?, String?>>() // hwid -> platform, model
    }

    class Session(val hwid: String, val accountId: Int, val access: String, val refresh: String, val expiresAt: Long) {
        var revoked = false
    }

    class Payment(val id: String, val accountId: Int, val kind: String, val tariff: String?, val devices: Int?, val provider: String) {
        var status = "pending"
    }

    private class Fail(val code: Int, val detail: String) : Exception(detail)

    private class Tariff(val code: String, val title: String, val days: Int, val prices: Map<Int, Int>)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val random = SecureRandom()
    private val accounts = mutableListOf<Account>()
    private val deviceAccount = mutableMapOf<String, Int>()
    private val sessions = mutableMapOf<String, Session>()
    private val trialUsed = mutableSetOf<String>()
    private val codes = mutableMapOf<String, String>()
    private val yakIdFailures = mutableMapOf<String, Int>()
    val payments = LinkedHashMap<String, Payment>()

    /** Servers by country code and whether each is up; the subscription content lists them. */
    val serverStatus = linkedMapOf("DE" to true, "FI" to true, "NL" to false)
    private val countryNames = mapOf("DE" to "Germany", "FI" to "Finland", "NL" to "Netherlands")

    /** When set, a device's trial needs an account with an e-mail. */
    var emailRequiredForTrial = false

    /** The update manifest served at /update.json; null serves 404. */
    var release: JSONObject? = null

    private val tariffs = listOf(
        Tariff("month", "Standard 30", 30, mapOf(1 to 19900, 2 to 29900, 3 to 39900)),
        Tariff("great_year", "Family 365", 365, mapOf(3 to 199900, 5 to 249900)),
    )
    private val providers = listOf("card", "sbp", "balance")

    val base: String get() = "http://127.0.0.1:${server.address.port}"
    val manifestUrl: String get() = "$base/update.json"

    init {
        server.createContext("/") { ex -> serve(ex) }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    override fun close() = server.stop(0)

    // ── a test's own calls ─────────────────────────────────────────────────────

    @Synchronized fun lastCode(email: String): String? = codes[email.trim().lowercase()]

    @Synchronized fun account(hwid: String): Account? = deviceAccount[hwid]?.let { id -> accounts.first { it.id == id } }

    @Synchronized fun markPaid(paymentId: String) {
        val p = payments.getValue(paymentId)
        apply(p, accounts.first { it.id == p.accountId })
    }

    /** Marks [hwid]'s trial as taken. */
    @Synchronized fun useTrial(hwid: String) {
        trialUsed += hwid
    }

    @Synchronized fun cancelPayment(paymentId: String) {
        payments.getValue(paymentId).status = "canceled"
    }

    /** Unlinks [hwid] from its account and logs out its sessions, as a sign-out elsewhere would. */
    @Synchronized fun revokeSessions(hwid: String) {
        deviceAccount.remove(hwid)?.let { id -> accounts.first { it.id == id }.devices.remove(hwid) }
        sessions.values.filter { it.hwid == hwid }.forEach { it.revoked = true }
    }

    // ── HTTP ──────────────────────────────────────────────────────────────────

    private fun serve(ex: HttpExchange) {
        val (code, body, type) = try {
            synchronized(this) { route(ex) }
        } catch (f: Fail) {
            Triple(f.code, JSONObject().put("detail", f.detail).toString(), "application/json")
        } catch (e: Exception) {
            Triple(500, JSONObject().put("detail", e.toString()).toString(), "application/json")
        }
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): Triple<Int, String, String> {
        val path = ex.requestURI.path.trimStart('/')
        val text = ex.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val json = when {
            path == "update.json" -> release ?: throw Fail(404, "no_release")
            path.startsWith("s/") -> return subscriptionContent(ex, path.removePrefix("s/"))
            path.startsWith("pay/") -> return Triple(200, "<html><body>Payment ${payments[path.removePrefix("pay/")]?.id}: unpaid</body></html>", "text/html")
            path.startsWith("sub/") -> subPublic(path.removePrefix("sub/"))
            path == "servers/status" -> JSONObject().put("servers", JSONObject(serverStatus as Map<*, *>))
            path.startsWith("auth/") -> auth(path.removePrefix("auth/"), body, ex)
            else -> {
                val s = session(ex)
                me(path, body, s, accounts.first { it.id == s.accountId })
            }
        }
        return Triple(200, json.toString(), "application/json")
    }

    private fun session(ex: HttpExchange): Session {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: throw Fail(401, "no_token")
        val s = sessions[token] ?: throw Fail(401, "bad_token")
        if (s.revoked || s.expiresAt < now()) throw Fail(401, "expired")
        return s
    }

    private fun auth(path: String, b: JSONObject, ex: HttpExchange): JSONObject = when (path) {
        "device" -> issue(b.getString("hwid"), deviceAccount[b.getString("hwid")] ?: newAccount().id, b)
        "refresh" -> {
            val old = sessions.values.firstOrNull { it.refresh == b.optString("refresh_token") && !it.revoked }
                ?: throw Fail(401, "bad_refresh")
            old.revoked = true
            issue(old.hwid, old.accountId, null)
        }
        "session" -> {
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val s = sessions[token] ?: throw Fail(401, "bad_token")
            if (s.revoked) throw Fail(403, "logged_out")
            if (s.expiresAt < now()) throw Fail(401, "expired")
            JSONObject().put("account", s.accountId)
        }
        "logout" -> {
            sessions.values.filter { it.refresh == b.optString("refresh_token") }.forEach { revokeSessions(it.hwid) }
            JSONObject()
        }
        "password" -> {
            val acc = byEmail(b.getString("email")) ?: throw Fail(401, "wrong_password")
            if (acc.password == null || acc.password != b.getString("password")) throw Fail(401, "wrong_password")
            issue(b.getString("hwid"), acc.id, b)
        }
        "email/code" -> {
            if ('@' !in b.getString("email")) throw Fail(400, "bad_email")
            val exists = byEmail(b.getString("email")) != null
            when (b.optString("intent")) {
                "register" -> if (exists) throw Fail(409, "email_taken")
                "reset" -> if (!exists) throw Fail(404, "email_unknown")
            }
            sendCode(b.getString("email"))
        }
        "email/check" -> {
            checkCode(b.getString("email"), b.getString("code"))
            JSONObject()
        }
        "email/verify" -> {
            val email = b.getString("email").trim().lowercase()
            checkCode(email, b.getString("code"))
            val hwid = b.getString("hwid")
            val password = if (b.has("password")) b.getString("password") else null
            var acc = byEmail(email)
            val newUser = acc == null
            if (acc == null) {
                // The device's own account takes the e-mail when it has none, so its trial stays.
                acc = deviceAccount[hwid]?.let { id -> accounts.first { it.id == id } }?.takeIf { it.email == null } ?: newAccount()
                acc.email = email
            }
            if (password != null) {
                checkPassword(acc, password)
                acc.password = password
            }
            codes.remove(email)
            issue(hwid, acc.id, b).put("new_user", newUser)
        }
        "yakid" -> {
            val hwid = b.getString("hwid")
            if ((yakIdFailures[hwid] ?: 0) >= 5) throw Fail(429, "too_many")
            val acc = accounts.firstOrNull { it.yakId == b.optString("") }
            if (acc == null) {
                yakIdFailures[hwid] = (yakIdFailures[hwid] ?: 0) + 1
                throw Fail(404, "unknown_yak_id")
            }
            issue(hwid, acc.id, b)
        }
        else -> throw Fail(404, "no_route")
    }

    private fun me(path: String, b: JSONObject, s: Session, acc: Account): JSONObject = when (path) {
        "" -> accountJson(acc)
        "me/trial" -> {
            if (s.hwid in trialUsed || acc.tariff != null) throw Fail(409, "trial_used")
            if (emailRequiredForTrial && acc.email == null) throw Fail(403, "email_required")
            trialUsed += s.hwid
            acc.subToken = token(12)
            acc.tariff = "trial"
            acc.expireAt = now() + 3 * DAY
            JSONObject().put("subscription", JSONObject().put("url", subUrl(acc)))
        }
        "tariffs" -> JSONObject().put("providers", JSONArray(providers)).put("tariffs", JSONArray(tariffs.map { t ->
            JSONObject().put("code", t.code).put("title", t.title).put("days", t.days).put("options", JSONArray(t.prices.map { (d, p) ->
                JSONObject().put("devices", d).put("price", p).put("stars", p / 200)
            }))
        }))
        "me/devices" -> JSONObject().put("devices", JSONArray(acc.devices.map { (hwid, info) ->
            JSONObject().put("hwid", hwid).put("platform", info.first).put("model", info.second)
        }))
        "me/devices/delete" -> {
            val hwid = b.getString("hwid")
            if (acc.devices.remove(hwid) == null) throw Fail(404, "no_device")
            deviceAccount.remove(hwid)
            sessions.values.filter { it.hwid == hwid && it.accountId == acc.id }.forEach { it.revoked = true }
            JSONObject()
        }
        "me/devices/offer" -> {
            val available = active(acc) && acc.tariff != "trial"
            JSONObject().put("available", available).put("options", JSONArray((1..2).map { add ->
                JSONObject().put("add", add).put("price", add * DEVICE_PRICE).put("devices", acc.deviceLimit + add).put("stars", add * DEVICE_PRICE / 200)
            }))
        }
        "payments" -> createPayment(b, acc)
        "me/email/code" -> {
            if ('@' !in b.getString("email")) throw Fail(400, "bad_email")
            val other = byEmail(b.getString("email"))
            if (other != null && other !== acc) throw Fail(409, "email_taken")
            sendCode(b.getString("email"))
        }
        "me/email/verify" -> {
            checkCode(b.getString("email"), b.getString("code"))
            acc.email = b.getString("email").trim().lowercase()
            codes.remove(acc.email)
            JSONObject()
        }
        "me/password" -> {
            val old = if (b.isNull("old_password")) null else b.getString("old_password")
            if (acc.password != null && old != acc.password) throw Fail(400, "wrong_password")
            checkPassword(acc, b.getString("new_password"))
            acc.password = b.getString("new_password")
            JSONObject()
        }
        "me/link/telegram" -> JSONObject().put("", "$base/tg/${acc.id}-${token(6)}")
        "me/referrals" -> JSONObject().put("invited", 0).put("earned", 0)
        else -> if (path.startsWith("payments/")) {
            val p = payments[path.removePrefix("payments/")]?.takeIf { it.accountId == acc.id } ?: throw Fail(404, "no_payment")
            JSONObject().put("status", p.status).put("applied", p.status == "succeeded").put("kind", p.kind)
        } else throw Fail(404, "no_route")
    }

    private fun createPayment(b: JSONObject, acc: Account): JSONObject {
        val provider = b.getString("provider").takeIf { it in providers } ?: throw Fail(400, "bad_provider")
        val p = if (b.optString("kind") == "devices") {
            val total = b.getInt("devices")
            if (total <= acc.deviceLimit || !active(acc)) throw Fail(400, "bad_devices")
            Payment(token(8), acc.id, "devices", null, total, provider)
        } else {
            val t = tariffs.firstOrNull { it.code == b.optString("tariff") } ?: throw Fail(400, "bad_tariff")
            val devices = if (b.has("devices")) b.getInt("devices") else t.prices.keys.min()
            if (devices !in t.prices) throw Fail(400, "bad_devices")
            Payment(token(8), acc.id, "renewal", t.code, devices, provider)
        }
        payments[p.id] = p
        if (provider == "balance") {
            val price = price(p, acc)
            if (acc.balance < price) throw Fail(402, "balance_low")
            acc.balance -= price
            apply(p, acc)
        }
        return JSONObject().put("", p.id).put("pay_url", "$base/pay/${p.id}").put("applied", p.status == "succeeded")
    }

    private fun price(p: Payment, acc: Account): Int =
        if (p.kind == "devices") (p.devices!! - acc.deviceLimit) * DEVICE_PRICE
        else tariffs.first { it.code == p.tariff }.prices.getValue(p.devices!!)

    /** A paid renewal extends the plan (a new subscription link after a trial); a device pack raises the limit. */
    private fun apply(p: Payment, acc: Account) {
        p.status = "succeeded"
        if (p.kind == "devices") {
            acc.deviceLimit = p.devices!!
            return
        }
        if (acc.subToken == null || acc.tariff == "trial") acc.subToken = token(12)
        acc.expireAt = maxOf(acc.expireAt, now()) + tariffs.first { it.code == p.tariff }.days * DAY
        acc.tariff = p.tariff
        acc.deviceLimit = p.devices!!
    }

    private fun subscriptionContent(ex: HttpExchange, token: String): Triple<Int, String, String> {
        val acc = accounts.firstOrNull { it.subToken == token } ?: throw Fail(404, "no_subscription")
        val configs = JSONArray()
        if (active(acc)) {
            serverStatus.keys.forEachIndexed { i, cc ->
                val flag = String(Character.toChars(0x1F1E6 + (cc[0] - 'A'))) + String(Character.toChars(0x1F1E6 + (cc[1] - 'A')))
                if (i == serverStatus.size - 1) configs.put(config("Direct", "", 1)) // the separator before the last server
                configs.put(config("$flag ${countryNames[cc] ?: cc}", "${cc.lowercase()}.stub.invalid", 443))
            }
        }
        acc.downloaded += 1024L * 1024
        val total = if (acc.tariff == "trial") 10L * 1024 * 1024 * 1024 else 0L
        ex.responseHeaders.add("subscription-userinfo", "upload=0; download=${acc.downloaded}; total=$total; expire=${acc.expireAt}")
        return Triple(200, configs.toString(), "application/json")
    }

    private fun config(remarks: String, address: String, port: Int) = JSONObject().put("remarks", remarks).put("outbounds", JSONArray()
        .put(JSONObject().put("protocol", "vless").put("settings", JSONObject().put("vnext", JSONArray()
            .put(JSONObject().put("address", address).put("port", port)))))
        .put(JSONObject().put("protocol", "freedom")))

    private fun subPublic(token: String): JSONObject {
        val acc = accounts.firstOrNull { it.subToken == token } ?: throw Fail(404, "no_subscription")
        val masked = acc.email?.let { it.take(1) + "***" + it.substring(it.indexOf('@')) }
        return JSONObject().put("email_masked", masked ?: JSONObject.NULL).put("device_limit", acc.deviceLimit)
            .put("devices_used", acc.devices.size).put("free", false)
    }

    private fun accountJson(acc: Account) = JSONObject()
        .put("", acc.yakId)
        .put("yak_id_display", acc.yakId.chunked(4).joinToString(" "))
        .put("email", acc.email ?: JSONObject.NULL)
        .put("has_password", acc.password != null)
        .put("balance", acc.balance)
        .put("email_required", emailRequiredForTrial && acc.email == null && acc.tariff == null)
        .put("referral", JSONObject().put("link", "$base/r/${acc.yakId}").put("levels", JSONArray(listOf(10, 5))))
        .put("support_url", "$base/support")
        .put("trial", JSONObject().put("available", acc.tariff == null && acc.devices.keys.none { it in trialUsed }).put("days", 3))
        .put("subscription", JSONObject()
            .put("url", acc.subToken?.let { subUrl(acc) } ?: JSONObject.NULL)
            .put("expire_at", if (acc.expireAt > 0) iso(acc.expireAt) else JSONObject.NULL)
            .put("tariff", acc.tariff ?: JSONObject.NULL)
            .put("active", active(acc))
            .put("device_limit", acc.deviceLimit)
            .put("free", false))

    // ── state helpers ─────────────────────────────────────────────────────────

    private fun newAccount(): Account =
        Account(accounts.size + 1, (1..16).map { random.nextInt(10) }.joinToString("")).also { accounts += it }

    private fun byEmail(email: String) = accounts.firstOrNull { it.email == email.trim().lowercase() }

    /** Binds [hwid] to account [accountId] (within its device limit) and opens a session. */
    private fun issue(hwid: String, accountId: Int, device: JSONObject?): JSONObject {
        val acc = accounts.first { it.id == accountId }
        if (hwid !in acc.devices && acc.devices.size >= acc.deviceLimit && acc.email != null) throw Fail(403, "device_limit")
        deviceAccount[hwid]?.takeIf { it != accountId }?.let { old -> accounts.first { it.id == old }.devices.remove(hwid) }
        deviceAccount[hwid] = accountId
        if (device != null || hwid !in acc.devices) acc.devices[hwid] = device?.optString("platform") to device?.optString("model")
        val s = Session(hwid, accountId, token(16), token(16), now() + 1800)
        sessions[s.access] = s
        return JSONObject().put("access_token", s.access).put("refresh_token", s.refresh).put("expires_in", 1800)
    }

    private fun sendCode(email: String): JSONObject {
        val code = (1..6).map { random.nextInt(10) }.joinToString("")
        codes[email.trim().lowercase()] = code
        println("StubServer: code for $email is $code")
        return JSONObject()
    }

    private fun checkCode(email: String, code: String) {
        if (codes[email.trim().lowercase()] != code.trim()) throw Fail(400, "bad_code")
    }

    private fun checkPassword(acc: Account, pw: String) {
        val local = acc.email?.substringBefore('@')
        when {
            pw == acc.password -> throw Fail(400, "password_same")
            pw.length < 8 -> throw Fail(400, "password_short")
            pw.length > 64 -> throw Fail(400, "password_long")
            local != null && local.length >= 3 && pw.lowercase().contains(local) -> throw Fail(400, "password_email")
            pw.none { it.isDigit() } || pw.none { it.isLetter() } -> throw Fail(400, "password_weak")
        }
    }

    private fun active(acc: Account) = acc.subToken != null && acc.expireAt > now()
    private fun subUrl(acc: Account) = "$base/s/${acc.subToken}"
    private fun token(bytes: Int) = (1..bytes).joinToString("") { "%02x".format(random.nextInt(256)) }
    private fun now() = System.currentTimeMillis() / 1000
    private fun iso(epoch: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(epoch * 1000))

    private companion object {
        const val DAY = 24 * 60 * 60L
        const val DEVICE_PRICE = 9900
    }
}
