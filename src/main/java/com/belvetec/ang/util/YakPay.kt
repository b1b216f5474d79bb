/*
 * Wraps the account and payment backend's JSON-over-HTTP API and keeps its local state in the
 * settings store. That state is the access token, refresh token, token expiry, a per-install
 * device key and the id of a payment awaiting confirmation. Every request ends in call(): it
 * builds the URL from BASE, adds a bearer header when one is given, and turns any non-2xx reply
 * into HttpError. authed() first gets a token from token(), which reuses the cached one, refreshes
 * it, or logs in again by hwid, and retries once on 401. The object also maps subscription links
 * between legacy, main and fallback prefixes, and reads proxy outbounds and server status for the
 * server list.
 */
package com.belvetec.ang.util

import android.content.Context
import android.os.Build
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import java.io.IOException
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Клиент API аккаунта и оплаты: сессия, тарифы, платежи, привязка e-mail и устройств,
 * а также разбор ссылок подписки и статуса серверов.
 *
 * Ошибки бэка (4xx/5xx) пробрасываются как [HttpError]; detail — сообщение бэка для UI.
 */
object YakPay {

    /**
     * Copied unchanged into every Offer that loadOffer builds, as botUrl.
     */
    const val BOT_URL = ""

    /** Куда бэк возвращает пользователя после оплаты (deep-link обратно в приложение). */
    const val RETURN_URL = "vpnapp://payment-return"

    const val SUB_MAIN_TIMEOUT_MS = 9000

    /**
     * 3 × 60 × 60 × 1000 = 10,800,000 ms, i.e. three hours; pendingPaymentId() discards a stored
     * payment id older than this.
     */
    private const val PENDING_TTL_MS = 3 * 60 * 60 * 1000L

    // ── адреса ────────────────────────────────────────────────────────────────
    // Пустое значение заменяется адресом по умолчанию; настройка KEY_BASE задаёт адрес.
    const val KEY_BASE = "yak_api_base"
    /**
     * A getter, so the setting is read again on every request and a changed KEY_BASE applies to
     * the next call; a blank setting counts as unset.
     */
    private val BASE get() = MmkvManager.decodeSettingsString(KEY_BASE)?.takeIf { it.isNotBlank() } ?: "".ifEmpty { "" }

    /**
     * One client shared by all requests, with a 15 s connect and a 25 s read timeout; call() uses
     * blocking execute(), so every method here that reaches the network must run off the main
     * thread.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()
    /**
     * Content type of every POST body sent by call().
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** Префикс основного хоста подписок. */
    private val SUB_PREFIX = "".ifEmpty { "" }

    // Старые префиксы подписок — переписываются на SUB_PREFIX.
    private val LEGACY_SUB_PREFIXES = listOf(
        "https://sub.vpnapp.example/", "https://s.vpnapp.example/",
    )

    // Второй хост подписок: тот же путь, запасной вариант для основного.
    private val SUB_FALLBACK_PREFIX = "".ifEmpty { "https://s.vpnapp.example/" }

    // Название страны из remarks → ISO-код для статуса серверов.
    private val NAME_ISO = mapOf(
        "" to "", "" to "", "" to "EE", "" to "", "" to "", "" to "", "" to "",
        "germany" to "", "finland" to "", "estonia" to "EE", "netherlands" to "",
        "poland" to "", "" to "", "sweden" to "",
    )

    /** Ссылка подписки → под активный префикс (любой старый — на SUB_PREFIX). */
    fun currentSubUrl(url: String): String? {
        // Trimmed before any prefix check, so a pasted link with surrounding whitespace still
        // matches; the trimmed form is what gets returned.
        val u = url.trim()
        // Links already on the main prefix are returned as they are.
        if (u.startsWith(SUB_PREFIX)) return u
        // A link with neither the main nor a legacy prefix gives null, which isYakSub() reads as
        // "not our subscription".
        val legacy = LEGACY_SUB_PREFIXES.firstOrNull { u.startsWith(it) } ?: return null
        return SUB_PREFIX + u.removePrefix(legacy)
    }

    /** Та же подписка на запасном хосте. */
    fun fallbackSubUrl(url: String): String? {
        // Goes through currentSubUrl() first, so legacy links are normalised and foreign links
        // give null before the main prefix is swapped for the fallback one.
        val main = currentSubUrl(url) ?: return null
        return SUB_FALLBACK_PREFIX + main.removePrefix(SUB_PREFIX)
    }

    /** Ссылка подписки на основном хосте (с запасного — переписывается обратно). */
    fun mainSubUrl(url: String): String {
        // Checked before currentSubUrl() so that a fallback-host link maps straight back to the
        // main host with its path intact.
        if (url.startsWith(SUB_FALLBACK_PREFIX)) return SUB_PREFIX + url.removePrefix(SUB_FALLBACK_PREFIX)
        // Unlike currentSubUrl(), a link that isn't ours comes back unchanged instead of null.
        return currentSubUrl(url) ?: url
    }

    /**
     * Identifies who is calling; the methods in this object read only hwid from it.
     */
    data class Caller(val subUrl: String?, val hwid: String)

    /**
     * subscriptionUrl() can rewrite stored subscriptions as a side effect, so building a Caller
     * may write to storage.
     */
    fun caller(context: Context): Caller = Caller(subscriptionUrl(), DeviceIdentity.hwid(context))

    /**
     * Any link on the main prefix or a legacy prefix counts as ours.
     */
    fun isYakSub(url: String): Boolean = currentSubUrl(url) != null

    // ── конфиги серверов ──────────────────────────────────────────────────────

    /** Сервер-разделитель в списке (не настоящий узел). */
    fun isSeparator(server: String?, port: String?): Boolean = server == "" && port == "1"

    /** Все прокси-outbound'ы конфига — разделители. */
    fun isSeparatorConfig(json: String?): Boolean = try {
        // A null json, or input that isn't a JSON object, fails here and ends in the catch, giving
        // false; the filter keeps only proxy outbounds by dropping those with no protocol and the
        // freedom, blackhole, dns and loopback ones.
        val outs = JsonParser.parseString(json ?: "").asJsonObject.getAsJsonArray("outbounds")
            ?.filterIsInstance<JsonObject>()
            ?.filter { it.get("protocol")?.asString !in setOf(null, "freedom", "blackhole", "dns", "loopback") }
            ?: emptyList()
        // An empty proxy list is checked explicitly because all() on an empty list would be true,
        // which would wrongly mark a config without proxies as a separator.
        outs.isNotEmpty() && outs.all { o ->
            val settings = o.getAsJsonObject("settings")
            // The endpoint is taken from the first vnext entry, else from the first servers entry,
            // else from settings itself, which covers the different outbound settings layouts.
            val srv = settings?.getAsJsonArray("vnext")?.firstOrNull()?.asJsonObject
                ?: settings?.getAsJsonArray("servers")?.firstOrNull()?.asJsonObject
                ?: settings
            // The port is read as a string, so a numeric JSON port 1 becomes "1" and matches
            // isSeparator().
            isSeparator(srv?.get("address")?.asString, srv?.get("port")?.asString)
        }
    } catch (_: Exception) { false }

    /** Адреса входа (host, port) прокси-outbound'ов конфига, без разделителей и повторов. */
    fun entryAddresses(json: String?): List<Pair<String, Int>> = try {
        // Uses the same proxy-outbound filter as isSeparatorConfig(); any parse or type error
        // gives an empty list instead of throwing.
        JsonParser.parseString(json ?: "").asJsonObject.getAsJsonArray("outbounds")
            ?.filterIsInstance<JsonObject>()
            ?.filter { it.get("protocol")?.asString !in setOf(null, "freedom", "blackhole", "dns", "loopback") }
            ?.mapNotNull { o ->
                val settings = o.getAsJsonObject("settings")
                val srv = settings?.getAsJsonArray("vnext")?.firstOrNull()?.asJsonObject
                    ?: settings?.getAsJsonArray("servers")?.firstOrNull()?.asJsonObject
                    ?: settings
                // An outbound without an address is skipped rather than failing the whole list.
                val host = srv?.get("address")?.asString ?: return@mapNotNull null
                // The port must parse as an Int: "443" gives 443, while a missing port or "abc"
                // drops the outbound.
                val port = srv?.get("port")?.asString?.toIntOrNull() ?: return@mapNotNull null
                // Separators are dropped here; distinct() then collapses repeated host/port pairs,
                // so two outbounds on the same endpoint produce one entry.
                if (isSeparator(host, port.toString())) null else host to port
            }
            ?.distinct() ?: emptyList()
    } catch (_: Exception) { emptyList() }

    /** Статус серверов по ISO-коду страны; ошибка — пустая карта. */
    fun serverStatus(): Map<String, Boolean> = try {
        // Sent without a bearer token, so it works without a session.
        val servers = call("servers/status", null, null).optJSONObject("servers")
        // Keys are country codes; a value that can't be read as a boolean defaults to true, and
        // any failure gives an empty map, which serverIsUp() treats as "unknown".
        servers?.keys()?.asSequence()?.associateWith { servers.optBoolean(it, true) } ?: emptyMap()
    } catch (_: Exception) { emptyMap() }

    /** Жив ли сервер по его remarks (флаг или название страны); null — неизвестно. */
    fun serverIsUp(remarks: String?, status: Map<String, Boolean>): Boolean? {
        // Without status data or remarks nothing can be decided, so the answer is null.
        if (status.isEmpty() || remarks.isNullOrBlank()) return null
        var name = remarks.trim()
        // Works on code points because each regional-indicator symbol lies outside the BMP and
        // takes two UTF-16 chars.
        val cps = name.codePoints().toArray()
        // Флаг в начале — пара региональных индикаторов (U+1F1E6..U+1F1FF).
        val hasFlag = cps.size >= 2 && cps[0] in 0x1F1E6 until 0x1F200 && cps[1] in 0x1F1E6 until 0x1F200
        // Subtracting 0x1F1A5 turns an indicator into a letter: 0x1F1E6 − 0x1F1A5 = 0x41 'A', so
        // indicators U+1F1EA U+1F1EA give "EE".
        var iso = if (hasFlag) String(charArrayOf((cps[0] - 0x1F1A5).toChar(), (cps[1] - 0x1F1A5).toChar())) else null
        // The flag's two code points are removed so the rest of the remark can be parsed as a
        // name.
        if (hasFlag) name = String(cps, 2, cps.size - 2)
        val label = name.trim()
        // Takes the text after the first '·', or the whole label if there is none, lowercased with
        // Locale.ROOT; e.g. "Node · Germany" gives "germany".
        val country = label.substringAfter('·', label).trim().lowercase(Locale.ROOT)
        // The name table is consulted only when no flag gave a code.
        if (iso == null || iso == "") iso = NAME_ISO[country]
        // With a code the answer comes from the status map alone, which is null when the backend
        // did not report that code.
        if (iso != null) return status[iso]
        // A label that fails these prefix checks is not a real country server and gives null;
        // labels that pass fall through to the aggregate answer below.
        if (!country.startsWith("") && !country.startsWith("auto") &&
            !label.lowercase(Locale.ROOT).startsWith("")
        ) return null
        // Aggregate entries count as up when at least one reported server is up.
        return status.values.any { it }
    }

    // ── авторизация ───────────────────────────────────────────────────────────

    private const val KEY_ACCESS = "yak_api_access"
    private const val KEY_REFRESH = "yak_api_refresh"
    private const val KEY_ACCESS_EXP = "yak_api_access_exp"
    /**
     * The device key has its own setting, which forgetSession() leaves alone, so it survives
     * sign-out.
     */
    private const val KEY_DEVICE_KEY = "yak_device_key"

    /** URL подписки аккаунта из сохранённых подписок (старые префиксы исправляются на месте). */
    fun subscriptionUrl(): String? = try {
        // The first pass migrates stored links in place, so later reads see the main prefix.
        for (e in MmkvManager.decodeSubscriptions()) {
            val fixed = currentSubUrl(e.subscription.url) ?: continue
            // Compared with the trimmed original, so a link that only differs by surrounding
            // whitespace is also saved back trimmed.
            if (fixed != e.subscription.url.trim()) {
                e.subscription.url = fixed
                // Re-saved under the same guid, so the entry is replaced rather than duplicated.
                MmkvManager.encodeSubscription(e.guid, e.subscription)
            }
        }
        // Storage is decoded again so the migrated URLs are the ones searched; the first link on
        // the main prefix wins, and any exception gives null.
        MmkvManager.decodeSubscriptions().map { it.subscription.url.trim() }
            .firstOrNull { it.startsWith(SUB_PREFIX) }
    } catch (_: Exception) { null }

    /** Удалить наши подписки, кроме [keepUrl]; возвращает число удалённых. */
    fun removeOtherSubscriptions(keepUrl: String): Int {
        // If decoding fails nothing is removed and 0 is returned.
        val others = try {
            MmkvManager.decodeSubscriptions().filter {
                val url = it.subscription.url.trim()
                // Only our own subscriptions are candidates; other providers' entries are never
                // removed, and the kept link is compared after trimming.
                isYakSub(url) && url.trimEnd(*charArrayOf()) != keepUrl.trim().trimEnd(*charArrayOf())
            }
        } catch (_: Exception) { emptyList() }
        // The count returned is the number of entries selected for removal above.
        for (e in others) SettingsManager.removeSubscriptionWithDefault(e.guid)
        return others.size
    }

    /** Удалить все наши подписки; возвращает число удалённых. */
    fun removeYakSubscriptions(): Int {
        // Matches by prefix without trimming, unlike removeOtherSubscriptions().
        val ours = try {
            MmkvManager.decodeSubscriptions().filter { isYakSub(it.subscription.url) }
        } catch (_: Exception) { emptyList() }
        for (e in ours) SettingsManager.removeSubscriptionWithDefault(e.guid)
        return ours.size
    }

    /**
     * Either token being non-blank counts as a session; expiry is not checked, because token() can
     * still refresh or log in again.
     */
    fun hasSession(): Boolean =
        !MmkvManager.decodeSettingsString(KEY_REFRESH).isNullOrBlank() ||
            !MmkvManager.decodeSettingsString(KEY_ACCESS).isNullOrBlank()

    /** Жива ли сессия: null — сессии нет или ответ не ясен, false — бэк отказал (401/403). */
    fun sessionAlive(context: Context): Boolean? {
        // Without stored tokens no request is made.
        if (!hasSession()) return null
        return try {
            get("auth/session", DeviceIdentity.hwid(context))
            // Reaching this line means the request succeeded, possibly after authed() refreshed
            // the token or logged in again.
            true
        } catch (e: HttpError) {
            // authed() already retries a 401 with a fresh login by hwid, so this false only
            // appears when the backend refuses that retry too or answers 403.
            if (e.code == 401 || e.code == 403) false else null
        } catch (_: Exception) {
            // Network, timeout and parse errors leave the state unknown instead of signing the
            // user out.
            null
        }
    }

    /** Выйти: закрыть refresh-сессию на бэке (ошибки игнорируются) и забыть локально. */
    fun signOut(context: Context) {
        // Any failure of the logout request is swallowed, so the local forget below always runs.
        runCatching {
            // A blank refresh token is sent as "-" so the field is never empty; deviceKey() may
            // create and store a key if none exists yet.
            val body = JSONObject()
                .put("refresh_token", MmkvManager.decodeSettingsString(KEY_REFRESH).orEmpty().ifBlank { "-" })
                .put("hwid", DeviceIdentity.hwid(context))
                .put("device_key", deviceKey())
            // Sent without a bearer; the backend receives the refresh token, hwid and device key
            // in the body.
            call("auth/logout", body, bearer = null)
        }
        // Runs whether or not the backend call succeeded.
        forgetSession()
    }

    /** Забыть сессию локально. */
    fun forgetSession() {
        // Blank strings are what hasSession() and token() treat as absent.
        MmkvManager.encodeSettings(KEY_ACCESS, "")
        MmkvManager.encodeSettings(KEY_REFRESH, "")
        // An expiry of 0 makes sure a leftover access token is never reused by token().
        MmkvManager.encodeSettings(KEY_ACCESS_EXP, 0L)
        // A pending payment belongs to the signed-out session, so it is dropped as well.
        clearPending()
    }

    // ── аккаунт ───────────────────────────────────────────────────────────────

    data class DeviceState(
        val subscriptionUrl: String?,
        val trialAvailable: Boolean,
        val trialDays: Int?,
        val emailRequired: Boolean = false,
    )

    /**
     * Requires both subscription and trial objects in the reply; if either is missing,
     * getJSONObject throws JSONException to the caller.
     */
    fun device(hwid: String): DeviceState {
        val out = get("", hwid)
        val sub = out.getJSONObject("subscription")
        /**
         * A trial length of 0 or a missing one becomes null in trialDays.
         */
        val trial = out.getJSONObject("trial")
        return DeviceState(
            subscriptionUrl = sub.str("url"),
            trialAvailable = trial.optBoolean("available"),
            trialDays = trial.optInt("days").takeIf { it > 0 },
            emailRequired = out.optBoolean("email_required"),
        )
    }

    /** Активировать пробный период; возвращает ссылку подписки. */
    fun activateTrial(hwid: String): String =
        post("me/trial", JSONObject(), hwid).getJSONObject("subscription").getString("url")

    // ── сообщения ─────────────────────────────────────────────────────────────

    data class InboxMessage(val id: Long, val text: String)

    data class Inbox(val expireAt: String?, val lastId: Long, val messages: List<InboxMessage>)

    /** Дата окончания подписки; сообщений не приходит, lastId возвращается без изменений. */
    fun inbox(who: Caller, since: Long?): Inbox {
        // Only the subscription object is read; a reply without it throws JSONException.
        val sub = get("", who.hwid).getJSONObject("subscription")
        val messages = emptyList<InboxMessage>()
        // A null since gives lastId 0; the expiry is cut to seconds by isoZ().
        return Inbox(expireAt = isoZ(sub.str("expire_at")), lastId = since ?: 0L, messages = messages)
    }

    // ── тарифы, счёт, статус ──────────────────────────────────────────────────

    data class Tariff(
        val id: Int,
        val code: String,
        val title: String,
        val days: Int,
        val priceRub: Int,
        val basePriceRub: Int,
        val unlimitedDevices: Boolean,
        val deviceOptions: List<Int>,
        val defaultDevices: Int?,
        val deviceStepRub: Int,
        val deviceOverrides: Map<Int, Int>,
        /** devices → цена в рублях. */
        val prices: Map<Int, Int> = emptyMap(),
        /** devices → цена в Stars. */
        val stars: Map<Int, Int> = emptyMap(),
    ) {
        /** Можно ли выбрать число устройств. */
        val configurable: Boolean get() = deviceOptions.size > 1

        /** Цена за выбранное число устройств; нет цены — basePriceRub. */
        fun priceFor(devices: Int?): Int {
            // Invalid or null counts are first resolved by clampDevices(); e.g. with options [1,
            // 3, 5], default 1 and a request for 4, the price used is prices[1].
            val d = clampDevices(devices) ?: deviceOptions.firstOrNull() ?: return basePriceRub
            return prices[d] ?: basePriceRub
        }

        /** Цена в Stars за выбранное число устройств; null — нет цены. */
        fun starsFor(devices: Int?): Int? {
            // Tariffs built by parseTariff() store 0 for options without stars, so this can return
            // 0 rather than null for them.
            val d = clampDevices(devices) ?: deviceOptions.firstOrNull() ?: return null
            return stars[d]
        }

        /** null или значение вне опций → defaultDevices, иначе минимальная опция. */
        fun clampDevices(devices: Int?): Int? {
            // Without options there is nothing to pick, and callers fall back to the base price or
            // to null.
            if (deviceOptions.isEmpty()) return null
            // A count that isn't one of the options is ignored rather than rounded to the nearest
            // option.
            val d = devices?.takeIf { it in deviceOptions }
            // min() cannot throw here, since an empty list has already returned.
            return d ?: defaultDevices ?: deviceOptions.min()
        }
    }

    /** Пакет устройств к текущей подписке; stars = null — Stars для пакета нет. */
    data class DevicePack(val devices: Int, val priceRub: Int, val total: Int, val stars: Int? = null)

    /**
     * Built only by loadOffer(), which fixes renewable to true, frozen to false and frozenDaysLeft
     * to null.
     */
    data class Offer(
        val renewable: Boolean,
        val expireAt: String?,
        val currentTariff: String?,
        val botUrl: String,
        val isTrial: Boolean,
        val isNew: Boolean,
        val tariffs: List<Tariff>,
        val currentDevices: Int? = null,
        val frozen: Boolean = false,
        val frozenDaysLeft: Int? = null,
        val deviceLimit: Int? = null,
        val devicesUsed: Int? = null,
        val devicePacks: List<DevicePack> = emptyList(),
        val providers: List<String> = emptyList(),
        val balanceRub: Int = 0,
        /** Код текущего тарифа аккаунта. */
        val currentCode: String? = null,
        val free: Boolean = false,
    ) {
        /** Лимит устройств достигнут (при заморозке — нет). */
        val devicesFull: Boolean
            get() = !frozen && deviceLimit != null && devicesUsed != null && devicesUsed >= deviceLimit
    }

    /**
     * The account and tariff requests are required and their errors propagate; the device count
     * and the device packs below are optional.
     */
    fun loadOffer(who: Caller): Offer {
        val out = get("", who.hwid)
        val sub = out.getJSONObject("subscription")
        // Tariffs come from a separate request, so one offer costs at least two round trips.
        val catalog = get("tariffs", who.hwid)
        val plan = catalog.optJSONArray("tariffs")
        // The list position becomes Tariff.id; plan!! is reached only when plan is non-null,
        // because a null plan gives the empty range 0 until 0.
        val tariffs = (0 until (plan?.length() ?: 0)).map { parseTariff(it, plan!!.getJSONObject(it)) }
        val providers = catalog.optJSONArray("providers")?.let { p ->
            (0 until p.length()).map { p.getString(it) }
        } ?: emptyList()
        // A limit of 0 or a missing one becomes null, which also turns devicesFull off.
        val limit = sub.optInt("device_limit").takeIf { it > 0 }
        // Число занятых устройств спрашиваем только при наличии ссылки подписки; ошибка — null.
        val used = if (sub.str("url") != null) runCatching {
            get("me/devices", who.hwid).optJSONArray("devices")?.length()
        }.getOrNull() else null
        // The current tariff code decides both isTrial and whether device packs are fetched.
        val currentCode = sub.str("tariff")
        // Пакеты устройств — только для активного не пробного тарифа; ошибка — пусто.
        val offerPlan = if (sub.optBoolean("active") && currentCode != "trial")
            // Any failure while fetching or parsing packs gives an empty list instead of failing
            // the whole offer.
            runCatching {
                val o = get("me/devices/offer", who.hwid)
                val arr = o.optJSONArray("options")
                // Packs are listed only when the backend marks them available and sends an options
                // array.
                if (o.optBoolean("available") && arr != null)
                    (0 until arr.length()).map { i ->
                        val d = arr.getJSONObject(i)
                        // The price is the backend amount divided by 100 with integer division
                        // (14999 → 149), and a stars value of 0 or a missing one becomes null.
                        DevicePack(d.getInt("add"), d.getInt("price") / 100, d.getInt("devices"),
                            stars = d.optInt("stars").takeIf { s -> s > 0 })
                    }
                else emptyList()
            }.getOrElse { emptyList() }
        else emptyList()
        // isNew below checks the raw field, so an expire_at shorter than 19 characters gives a
        // null expireAt but still isNew = false.
        val expireAt = isoZ(sub.str("expire_at"))
        // Shows the matched tariff title after its first ':' and trimmed, e.g. "Plan: Pro" gives
        // "Pro"; a title without ':' is shown whole.
        val currentTariff = tariffs.firstOrNull { it.code == currentCode }?.title?.substringAfter(':')?.trim()
        // The balance is also divided by 100, and a missing balance gives 0.
        return Offer(
            renewable = true,
            expireAt = expireAt,
            currentTariff = currentTariff,
            botUrl = BOT_URL,
            isTrial = currentCode == "trial",
            isNew = sub.str("expire_at") == null,
            tariffs = tariffs,
            currentDevices = limit,
            frozen = false,
            frozenDaysLeft = null,
            deviceLimit = limit,
            devicesUsed = used,
            devicePacks = offerPlan,
            providers = providers,
            balanceRub = out.optInt("balance") / 100,
            currentCode = currentCode,
            free = sub.optBoolean("free"),
        )
    }

    /**
     * The options array and the code, title and days fields are required; a missing one throws
     * JSONException.
     */
    private fun parseTariff(index: Int, t: JSONObject): Tariff {
        val opts = t.getJSONArray("options")
        // Maps device count to price ÷ 100; if two options share a device count, the later one
        // wins.
        val prices = (0 until opts.length()).associate { i ->
            val o = opts.getJSONObject(i); o.getInt("devices") to o.getInt("price") / 100
        }
        // options[].stars: нет поля — 0.
        val starsByDev = (0 until opts.length()).associate { i ->
            val o = opts.getJSONObject(i); o.getInt("devices") to o.optInt("stars")
        }
        // An empty options array makes first() below throw NoSuchElementException, so every tariff
        // needs at least one option.
        val devices = prices.keys.sorted()
        // The base price is the price of the smallest device count, and it is used for both
        // priceRub and basePriceRub.
        val base = prices[devices.first()] ?: 0
        // The step is the price gap between the two smallest counts, e.g. {1: 199, 3: 399} gives
        // 200, and 0 with a single option.
        val step = if (devices.size > 1) (prices[devices[1]] ?: base) - base else 0
        // The code is kept raw so that loadOffer() can match it against the subscription's tariff.
        val code = t.getString("code")
        val outer = if (code.startsWith("great")) "" else ""
        val tariffType = t.getString("title").replace(Regex(""), "").replace("", ": ")
        val title = "$outer$tariffType"
        return Tariff(index, code, title, t.getInt("days"), base, base,
            false, devices, devices.first(), step, emptyMap(), prices, starsByDev)
    }

    /** Оплата пакета устройств к текущей подписке (kind=devices). */
    fun createDevicePayment(who: Caller, total: Int, provider: String): Created {
        // The devices field carries the total device count after purchase, not the number being
        // added.
        val out = post("payments", JSONObject()
            .put("kind", "devices").put("devices", total).put("provider", provider)
            .put("client", "android").put("return_url", RETURN_URL), who.hwid)
        // pay_url may be missing, which gives a null confirmationUrl, for example when the payment
        // was applied at once.
        val c = Created(out.getString(""), out.str("pay_url"), out.optBoolean("applied"))
        // Only a payment that wasn't applied at once is stored for polling, with its creation time
        // for the TTL check.
        if (!c.applied) {
            MmkvManager.encodeSettings(KEY_PENDING, c.paymentId)
            MmkvManager.encodeSettings(KEY_PENDING_AT, System.currentTimeMillis())
        }
        return c
    }

    /**
     * applied = true means the backend has already applied the payment and there is nothing to
     * poll.
     */
    data class Created(val paymentId: String, val confirmationUrl: String?, val applied: Boolean = false)

    /**
     * Always throws, so callers get the same HttpError path as a backend refusal with code 409.
     */
    fun unfreeze(who: Caller): String = throw HttpError(409, "not_supported")

    /** Создать платёж за тариф. Неприменённый сразу платёж запоминается для опроса. */
    fun createPayment(who: Caller, tariff: Tariff, devices: Int?, provider: String): Created {
        /**
         * The device count is sent only when one was chosen, so the backend applies its own
         * default otherwise.
         */
        val out = post("payments", JSONObject()
            .put("tariff", tariff.code).put("provider", provider)
            .put("client", "android")
            .put("return_url", RETURN_URL)
            .apply { devices?.let { put("devices", it) } }, who.hwid)
        /**
         * Same reply handling as createDevicePayment().
         */
        val c = Created(out.getString(""), out.str("pay_url"), out.optBoolean("applied"))
        /**
         * Overwrites any earlier pending id, so only the most recent unapplied payment is tracked.
         */
        if (!c.applied) {
            MmkvManager.encodeSettings(KEY_PENDING, c.paymentId)
            MmkvManager.encodeSettings(KEY_PENDING_AT, System.currentTimeMillis())
        }
        return c
    }

    // ── опрос после возврата из кассы ─────────────────────────────────────────

    private const val KEY_PENDING = "yak_pay_pending"
    private const val KEY_PENDING_AT = "yak_pay_pending_at"

    /**
     * Returns the same Caller as caller(), including the possible migration of stored links.
     */
    fun pendingCaller(context: Context): Caller = caller(context)

    /** Ожидающий платёж; старше PENDING_TTL_MS — забывается. */
    fun pendingPaymentId(): String? {
        // A blank value, as written by clearPending(), means no payment is pending.
        val id = MmkvManager.decodeSettingsString(KEY_PENDING)?.takeIf { it.isNotBlank() } ?: return null
        // A missing timestamp reads as 0, which always exceeds the TTL; e.g. a payment stored at T
        // and checked at T + 3 h + 1 ms is cleared.
        if (System.currentTimeMillis() - MmkvManager.decodeSettingsLong(KEY_PENDING_AT, 0L) > PENDING_TTL_MS) {
            // Expiry also wipes the stored values, so later calls return null without checking the
            // time again.
            clearPending(); return null
        }
        return id
    }

    /**
     * Writes blank and 0 instead of deleting the keys; pendingPaymentId() treats these as absent.
     */
    fun clearPending() {
        MmkvManager.encodeSettings(KEY_PENDING, "")
        MmkvManager.encodeSettings(KEY_PENDING_AT, 0L)
    }

    /**
     * status is one of "renewed", "canceled" or "pending", as set by checkStatus().
     */
    data class Status(
        val status: String,
        val expireAt: String?,
        val subscriptionUrl: String?,
        /** "devices" — оплата пакета устройств, "renewal" — продление/покупка. */
        val kind: String = "renewal",
        val deviceLimit: Int? = null,
    )

    /**
     * Does not clear the pending id itself; that is left to the caller.
     */
    fun checkStatus(who: Caller, paymentId: String): Status {
        val out = get("payments/$paymentId", who.hwid)
        /**
         * Once applied, the account is fetched again so the result carries the new expiry and
         * subscription URL.
         */
        if (out.optBoolean("applied")) {
            val sub = get("", who.hwid).getJSONObject("subscription")
            return Status("renewed",
                expireAt = isoZ(sub.str("expire_at")),
                subscriptionUrl = sub.str("url"),
                kind = if (out.optString("kind") == "devices") "devices" else "renewal",
                deviceLimit = sub.optInt("device_limit"),
            )
        }
        /**
         * Only "canceled" and "failed" end the payment; any other status, including unknown ones,
         * reads as still pending.
         */
        return if (out.optString("status") in setOf("canceled", "failed")) Status("canceled", null, null)
        else Status("pending", null, null)
    }

    // ── e-mail и устройства ───────────────────────────────────────────────────

    fun linkEmail(context: Context, email: String) {
        val lang = if (Locale.getDefault().language == "") "" else ""
        // The e-mail is trimmed before sending; the request is authenticated by this device's
        // hwid.
        post("me/email", JSONObject().put("email", email.trim()).put("lang", lang), DeviceIdentity.hwid(context))
    }

    data class Device(val hwid: String, val platform: String?, val model: String?)

    fun devices(context: Context): List<Device> {
        /**
         * A reply without a devices array gives an empty list.
         */
        val arr = get("me/devices", DeviceIdentity.hwid(context)).optJSONArray("devices") ?: return emptyList()
        /**
         * Entries without an hwid are dropped, since they cannot be unlinked.
         */
        return (0 until arr.length()).map { arr.getJSONObject(it) }
            .map { Device(it.optString("hwid"), it.str("platform"), it.str("model")) }
            .filter { it.hwid.isNotEmpty() }
    }

    /** Отвязать устройство (hwid) от аккаунта. */
    fun unlinkDevice(context: Context, hwid: String) {
        // The hwid to unlink goes in the body, while the session belongs to this device's hwid, so
        // other devices can be removed from here.
        post("me/devices/delete", JSONObject().put("hwid", hwid), DeviceIdentity.hwid(context))
    }

    /** Язык писем — по языку устройства. */
    private fun lang(): String = if (Locale.getDefault().language == "") "" else ""

    /**
     * Отправить код на почту. [forThisAccount] — от имени текущего аккаунта (me/email/code, без intent),
     * иначе — без сессии через auth/email/code с необязательным [intent].
     */
    fun sendCode(context: Context, email: String, forThisAccount: Boolean, intent: String? = null) {
        // The e-mail is trimmed, and the language comes from the device locale through lang().
        val body = JSONObject().put("email", email.trim()).put("lang", lang())
        // The intent is sent only on the no-session route; it is never added for me/email/code.
        if (intent != null && !forThisAccount) body.put("intent", intent)
        // The account route goes through authed(); the other route is sent without a bearer.
        if (forThisAccount) post("me/email/code", body, DeviceIdentity.hwid(context))
        else call("auth/email/code", body, bearer = null)
    }

    /** Проверить код без входа. */
    fun checkCode(email: String, code: String, intent: String) {
        // Sent without a session, and the reply is not saved, so no tokens change.
        call("auth/email/check", JSONObject()
            .put("email", email.trim()).put("code", code).put("intent", intent), bearer = null)
    }

    /** Вход по коду из письма; сохраняет сессию. Возвращает true, если аккаунт только создан. */
    fun verifyCode(context: Context, email: String, code: String,
                   intent: String? = null, password: String? = null): Boolean {
        // deviceBody() adds hwid, platform, model and device key, so this login is bound to the
        // device just like token()'s login.
        val body = deviceBody(context)
            .put("email", email.trim()).put("code", code).put("lang", lang())
        if (intent != null) body.put("intent", intent)
        if (password != null) body.put("password", password)
        // Locks the same monitor as @Synchronized token(), so saving the new tokens cannot
        // interleave with a refresh or re-login.
        val r = synchronized(this) { call("auth/email/verify", body, bearer = null).also { save(it) } }
        // A missing new_user flag reads as false.
        return r.optBoolean("new_user")
    }

    /** Вход по почте и паролю; сохраняет сессию. */
    fun passwordLogin(context: Context, email: String, password: String) {
        // Same device fields as verifyCode(), plus the password.
        val body = deviceBody(context).put("email", email.trim()).put("password", password)
        // On an error reply nothing is saved and the HttpError propagates.
        synchronized(this) { save(call("auth/password", body, bearer = null)) }
    }

    /** Сменить пароль входа; old = null — пароля ещё не было. */
    fun changePassword(context: Context, old: String?, new: String) {
        // A null old password is sent as JSON null, not left out of the body.
        post("me/password", JSONObject()
            .put("old_password", old ?: JSONObject.NULL).put("new_password", new),
            DeviceIdentity.hwid(context))
    }

    /**
     * The model is the manufacturer and model joined by a space, trimmed and cut to 120
     * characters.
     */
    private fun deviceBody(context: Context) = JSONObject()
        .put("hwid", DeviceIdentity.hwid(context))
        .put("platform", "android")
        .put("model", (Build.MANUFACTURER + " " + Build.MODEL).trim().take(120))
        .put("device_key", deviceKey())

    /** Подтвердить привязку почты к текущему аккаунту кодом из письма. */
    fun verifyLink(context: Context, email: String, code: String) {
        // The e-mail is trimmed as in sendCode(), so the code is checked against the same address.
        post("me/email/verify", JSONObject().put("email", email.trim()).put("code", code),
            DeviceIdentity.hwid(context))
    }

    /** Ссылка для привязки Telegram. */
    fun linkTelegramUrl(context: Context): String =
        post("me/link/telegram", JSONObject(), DeviceIdentity.hwid(context)).getString("")

    /** Публичные сведения о подписке по токену из её ссылки (без сессии). */
    data class SubPublic(
        val emailMasked: String?,
        val deviceLimit: Int?,
        val devicesUsed: Int?,
        val free: Boolean = false,
    )

    /**
     * Needs no session; the backend reads everything from the subscription token.
     */
    fun subPublic(subUrl: String): SubPublic {
        val token = subUrl.trim().trimEnd(*charArrayOf()).substringAfterLast('/').substringBefore('?')
            .substringBefore('#')
        // Sent without a bearer, like the other public endpoints.
        val out = call("sub/$token", null, null)
        return SubPublic(
            emailMasked = out.str("email_masked"),
            deviceLimit = out.optInt("device_limit").takeIf { it > 0 },
            devicesUsed = if (out.isNull("devices_used")) null else out.optInt("devices_used"),
            free = out.optBoolean("free"),
        )
    }

    /** Профиль: Telegram, баланс, реферальная ссылка и статистика, контакты. */
    data class Profile(
        val telegramName: String?,
        val balanceRub: Int,
        val referralLink: String,
        val referralLevels: List<Int>,
        val invited: Int,
        val earnedRub: Int,
        val supportUrl: String,
        val yakId: String? = null,
        /** [yakId] в виде для показа, как его отдал сервер. */
        val yakIdDisplay: String? = null,
        val email: String? = null,
        val hasPassword: Boolean = true,
    )

    /**
     * The account reply must contain a referral object, or getJSONObject throws JSONException.
     */
    fun profile(context: Context): Profile {
        val who = DeviceIdentity.hwid(context)
        /**
         * The telegram object is optional: without it telegramName is null.
         */
        val out = get("", who)
        val tg = out.optJSONObject("telegram")
        val ref = out.getJSONObject("referral")
        // Реферальная статистика необязательна: ошибка — нули.
        val refs = runCatching { get("me/referrals", who) }.getOrNull()
        return Profile(
            telegramName = tg?.let { it.str("username")?.let { u -> "@$u" } ?: it.str("first_name") ?: "Telegram" },
            balanceRub = out.optInt("balance") / 100,
            referralLink = ref.getString("link"),
            referralLevels = ref.optJSONArray("levels")?.let { a -> (0 until a.length()).map { a.getInt(it) } }
                ?: emptyList(),
            invited = refs?.optInt("invited") ?: 0,
            earnedRub = (refs?.optInt("earned") ?: 0) / 100,
            supportUrl = out.str("support_url") ?: "",
            yakId = out.str(""),
            yakIdDisplay = out.str("yak_id_display"),
            email = out.str("email"),
            hasPassword = out.optBoolean("has_password", true),
        )
    }

    // ── вход по Yak Id ────────────────────────────────────────────────────────

    /** Войти по Yak Id (учитываются только цифры); возвращает ссылку подписки. */
    fun loginByYakId(context: Context, yakId: String): String? {
        // The hwid is taken once and used for both the login body and the follow-up device()
        // request.
        val who = DeviceIdentity.hwid(context)
        // Only digits are kept, e.g. "123 456-78" becomes "12345678".
        val digits = yakId.filter { it.isDigit() }
        val body = JSONObject().put("", digits).put("hwid", who)
            .put("platform", "android")
            .put("model", (Build.MANUFACTURER + " " + Build.MODEL).trim().take(120))
            .put("device_key", deviceKey())
        // Saved under the same lock as token(), so the follow-up request below uses the new
        // session.
        synchronized(this) { save(call("auth/yakid", body, bearer = null)) }
        // Returns null when the account has no subscription URL.
        return device(who).subscriptionUrl
    }

    // ── сессия: access + refresh ──────────────────────────────────────────────

    /**
     * Рабочий access-токен: сохранённый, если живёт ещё минуту; иначе обновление по refresh;
     * при неудаче или [forceNew] — новый вход по hwid.
     */
    @Synchronized private fun token(hwid: String, forceNew: Boolean = false): String {
        // With forceNew both the cache and the refresh are skipped, which is how authed() recovers
        // from a 401.
        if (!forceNew) {
            val cached = MmkvManager.decodeSettingsString(KEY_ACCESS)?.takeIf { it.isNotBlank() }
            // The cached token is used only while it has more than 60 s left, so it does not
            // expire in the middle of a request.
            if (cached != null &&
                MmkvManager.decodeSettingsLong(KEY_ACCESS_EXP, 0L) > System.currentTimeMillis() + 60_000
            ) return cached
            // A failed refresh is swallowed and control falls through to the device login below.
            MmkvManager.decodeSettingsString(KEY_REFRESH)?.takeIf { it.isNotBlank() }?.let { rt ->
                runCatching {
                    call("auth/refresh", JSONObject().put("refresh_token", rt), bearer = null)
                }.getOrNull()?.let { return save(it) }
            }
        }
        // The last resort is a fresh device login by hwid, platform, model and device key; its
        // errors propagate to the caller.
        val out = call("auth/device", JSONObject()
            .put("hwid", hwid)
            .put("platform", "android")
            .put("model", (Build.MANUFACTURER + " " + Build.MODEL).trim().take(120))
            .put("device_key", deviceKey()), bearer = null)
        // save() stores the new tokens and returns the access token.
        return save(out)
    }

    /** Случайный ключ устройства; создаётся один раз и хранится локально. */
    @Synchronized private fun deviceKey(): String {
        // A stored key is reused only if it has at least 32 characters; a shorter one is replaced.
        MmkvManager.decodeSettingsString(KEY_DEVICE_KEY)?.takeIf { it.length >= 32 }?.let { return it }
        // Built from 32 bytes of SecureRandom, each formatted and joined into one string.
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "".format(it) }
        // Stored at once, so every later request sends the same key.
        MmkvManager.encodeSettings(KEY_DEVICE_KEY, key)
        return key
    }

    /**
     * The access token is written before the refresh token is read, so a reply without
     * refresh_token throws after the access token is already stored.
     */
    private fun save(t: JSONObject): String {
        MmkvManager.encodeSettings(KEY_ACCESS, t.getString("access_token"))
        MmkvManager.encodeSettings(KEY_REFRESH, t.getString("refresh_token"))
        // Expiry is now + expires_in seconds, 1800 s by default; e.g. expires_in 3600 gives now +
        // 3,600,000 ms.
        MmkvManager.encodeSettings(KEY_ACCESS_EXP, System.currentTimeMillis() + t.optLong("expires_in", 1800) * 1000L)
        return t.getString("access_token")
    }

    /**
     * call() sends a GET when the body is null and a POST otherwise.
     */
    private fun get(path: String, hwid: String) = authed(path, null, hwid)
    private fun post(path: String, body: JSONObject, hwid: String) = authed(path, body, hwid)

    /** Запрос под сессией; на 401 — один повтор со свежим входом по hwid. */
    private fun authed(path: String, body: JSONObject?, hwid: String): JSONObject =
        try { call(path, body, token(hwid)) }
        catch (e: HttpError) {
            // Only 401 gets a retry, and only one, with a forced fresh login.
            if (e.code != 401) throw e
            // An error from the retry propagates unchanged.
            call(path, body, token(hwid, forceNew = true))
        }

    private fun call(path: String, body: JSONObject?, bearer: String?): JSONObject {
        // The URL is always BASE + "/" + path, so an empty path ends in a slash.
        val req = Request.Builder()
            .url("$BASE/$path")
            .apply { if (bearer != null) header("Authorization", "Bearer $bearer") }
            .apply { if (body != null) post(body.toString().toRequestBody(JSON)) }
            .build()
        // use() closes the response even when HttpError is thrown inside.
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // Any non-2xx code, including redirects that OkHttp does not follow, becomes
            // HttpError.
            if (!resp.isSuccessful) {
                // detail из ответа бэка отдаём UI.
                val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull()
                // The log line has the path, status code and detail, but not the request body.
                LogUtil.w("example.vpnapp.android", "$path -> HTTP ${resp.code} $detail")
                throw HttpError(resp.code, detail)
            }
            // A blank success body becomes an empty object, so opt* reads return defaults while
            // getJSONObject or getString throws.
            return JSONObject(text.ifBlank { "{}" })
        }
    }

    /** Ошибка HTTP от бэка; detail — его сообщение. */
    class HttpError(val code: Int, val detail: String? = null) : IOException("HTTP $code ${detail ?: ""}")

    // ── helpers ───────────────────────────────────────────────────────────────

    /** Строковое поле; null, если поля нет, оно null или пустое. */
    private fun JSONObject.str(key: String): String? =
        if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

    /** Первые 19 символов ISO-даты (до секунд) с суффиксом; короче — null. */
    internal fun isoZ(iso: String?): String? = iso?.takeIf { it.length >= 19 }?.let { it.substring(0, 19) + "" }

}
