package com.belvetec.ang.util

import com.belvetec.ang.handler.MmkvManager

/**
 * Subscription traffic / expiry envelope, parsed from the
 * `subscription-userinfo` response header:
 *
 *   subscription-userinfo: upload=1741104308; download=48218608043;
 *                          total=107622836224; expire=1779599082
 *
 * Field names are case-insensitive and not all need to be present.
 * `total <= 0` is treated as unlimited traffic; see [isUnlimitedTraffic].
 *
 * Parsed info is cached per subscription URL.
 */
data class YakSubscriptionInfo(
    val upload: Long = 0,
    val download: Long = 0,
    val total: Long = 0,
    val expire: Long = 0,
) {
    val isUnlimitedTraffic: Boolean get() = total <= 0

    val trafficLeftBytes: Long
        get() = if (isUnlimitedTraffic) Long.MAX_VALUE else (total - upload - download).coerceAtLeast(0)

    /**
     * Whole days until [expire] epoch-seconds, relative to [nowMillis], rounded up
     * after subtracting a small clock slack. Returns 0 once within the slack and
     * null when no expiry is set.
     */
    fun daysLeft(nowMillis: Long = System.currentTimeMillis()): Long? {
        if (expire <= 0) return null
        val remainingMs = expire * 1000L - nowMillis
        if (remainingMs - CLOCK_SLACK_MS <= 0) return 0
        return (remainingMs - CLOCK_SLACK_MS + DAY_MS - 1) / DAY_MS
    }

    fun isExpired(nowMillis: Long = System.currentTimeMillis()): Boolean {
        return expire > 0 && expire * 1000L <= nowMillis
    }

    companion object {
        const val HEADER = "subscription-userinfo"
        private const val KEY_PREFIX = "yak_subinfo:"
        private const val DAY_MS = 24 * 60 * 60 * 1000L
        private const val CLOCK_SLACK_MS = 2 * 60 * 1000L

        /**
         * Parse a `subscription-userinfo` header value. Returns null when the
         * header is absent/blank or carries none of the known fields — callers
         * can treat "no info" and "absent header" the same way.
         */
        fun parse(header: String?): YakSubscriptionInfo? {
            if (header.isNullOrBlank()) return null
            val fields = header.split(';')
                .mapNotNull { pair ->
                    val parts = pair.split('=', limit = 2)
                    if (parts.size != 2) return@mapNotNull null
                    parts[0].trim().lowercase() to parts[1].trim()
                }
                .toMap()
            if (fields.keys.none { it in setOf("upload", "download", "total", "expire") }) return null
            fun num(key: String): Long = fields[key]?.toDoubleOrNull()?.toLong() ?: 0
            return YakSubscriptionInfo(
                upload = num("upload"),
                download = num("download"),
                total = num("total"),
                expire = num("expire"),
            )
        }

        fun serialize(info: YakSubscriptionInfo): String =
            "upload=${info.upload}; download=${info.download}; total=${info.total}; expire=${info.expire}"

        /**
         * Parse [header] and cache the result under [subscriptionUrl];
         * does nothing when the header carries no info.
         */
        fun store(subscriptionUrl: String, header: String?) {
            val info = parse(header) ?: return
            MmkvManager.encodeSettings(KEY_PREFIX + subscriptionUrl, serialize(info))
        }

        fun load(subscriptionUrl: String): YakSubscriptionInfo? =
            parse(MmkvManager.decodeSettingsString(KEY_PREFIX + subscriptionUrl))

        /**
         * Info of the first enabled subscription with a non-blank URL that has
         * a stored `subscription-userinfo`; picks the first one rather than summing.
         */
        fun loadFirst(): YakSubscriptionInfo? {
            return try {
                MmkvManager.decodeSubscriptions()
                    .filter { it.subscription.enabled && it.subscription.url.isNotBlank() }
                    .firstNotNullOfOrNull { load(HttpUtil.toIdnUrl(it.subscription.url)) }
            } catch (_: Exception) {
                null
            }
        }
    }
}
