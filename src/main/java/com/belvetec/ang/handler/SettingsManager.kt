/*
 * Turns imported text into stored groups and servers. A URL becomes a group, which is fetched from
 * the main host and then from a fallback host; other text is parsed as JSON configs into the
 * default group. Group lookup and creation, and every server write, hold this object's monitor,
 * while network fetches run outside it. storeConfigs replaces a group's servers on refresh and
 * appends to them for pasted text.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.UrlContentRequest
import com.belvetec.ang.dto.entities.ServerConfig
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.YakGroups
import com.belvetec.ang.util.YakPay
import com.belvetec.ang.util.YakSubscriptionInfo
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID

object SettingsManager {
    /**
     * Fixed guid of the group that pasted configs go into; removeSubscriptionWithDefault empties
     * it but never deletes its group entry.
     */
    const val DEFAULT_SUBSCRIPTION_ID = "__default_subscription__"
    /**
     * Timeout of the fallback fetch only; the main fetch uses YakPay's timeout.
     */
    private const val SUB_FALLBACK_TIMEOUT_MS = 15000

    /** Removes group [guid] and its servers; the default group itself stays, emptied. */
    fun removeSubscriptionWithDefault(guid: String) {
        // Servers are removed first, through MmkvManager, so each one also leaves the ordered list
        // and the selection.
        MmkvManager.decodeServerList(guid).forEach { MmkvManager.removeServer(it) }
        if (guid != DEFAULT_SUBSCRIPTION_ID) MmkvManager.removeSubscription(guid)
    }

    /**
     * A subscription URL becomes (or refreshes) a group and is fetched; other text is parsed as
     * configs into the default group. Returns the number of servers stored. Groups and servers
     * are written one import at a time, so two imports of one URL make one group.
     */
    fun importBatchConfig(text: String): Int {
        val input = text.trim()
        if (input.startsWith("http://") || input.startsWith("https://")) {
            // Lookup and write share the lock, so two concurrent imports of one URL both find or
            // create the same guid.
            val guid = synchronized(this) {
                val guid = MmkvManager.decodeSubscriptions().firstOrNull { it.subscription.url == input }?.guid
                    ?: UUID.randomUUID().toString()
                // Re-importing overwrites the group with a new item: remarks become the imported
                // name, enabled turns true and addedTime becomes now, which moves the group to the
                // end of the oldest-first order.
                MmkvManager.encodeSubscription(guid, SubscriptionItem(YakGroups.IMPORTED_SUBSCRIPTION_NAME, input))
                guid
            }
            // The fetch runs after the lock is released, so a slow network does not hold up other
            // imports.
            return updateSubscription(guid, input)
        }
        synchronized(this) {
            // The default group is created on the first paste only.
            if (MmkvManager.decodeSubscriptions().none { it.guid == DEFAULT_SUBSCRIPTION_ID }) {
                MmkvManager.encodeSubscription(DEFAULT_SUBSCRIPTION_ID, SubscriptionItem("Default"))
            }
        }
        return storeConfigs(input, DEFAULT_SUBSCRIPTION_ID, keepOld = true)
    }

    /** Fetches [url] on its main host, then on the fallback host, and stores its servers in group [guid]. */
    private fun updateSubscription(guid: String, url: String): Int {
        // Main host first; on null, the fallback URL, if YakPay gives one; if both fail, 0 is
        // returned and the group keeps its old servers.
        val content = HttpUtil.getUrlContentWithUserInfo(UrlContentRequest(YakPay.mainSubUrl(url), YakPay.SUB_MAIN_TIMEOUT_MS))
            ?: YakPay.fallbackSubUrl(url)?.let { HttpUtil.getUrlContentWithUserInfo(UrlContentRequest(it, SUB_FALLBACK_TIMEOUT_MS)) }
            ?: return 0
        // The second part of the response is stored under the IDN form of the URL as given, not of
        // the host that actually answered.
        YakSubscriptionInfo.store(HttpUtil.toIdnUrl(url), content.second)
        return storeConfigs(content.first, guid, keepOld = false)
    }

    /** Stores each config of a JSON array (or one JSON object) as a server of [subscriptionId]. */
    @Synchronized
    private fun storeConfigs(text: String, subscriptionId: String, keepOld: Boolean): Int {
        // Text that is not JSON stores nothing and returns 0.
        val parsed = runCatching { JsonParser.parseString(text) }.getOrNull() ?: return 0
        val configs = when {
            // Array elements that are not objects are skipped; [{...}, 3, "x"] stores one server.
            parsed.isJsonArray -> parsed.asJsonArray.filterIsInstance<JsonObject>()
            parsed.isJsonObject -> listOf(parsed.asJsonObject)
            else -> return 0
        }
        // Returning before any deletion means a refresh that yields no configs keeps the group's
        // old servers.
        if (configs.isEmpty()) return 0
        // On refresh the old servers are removed only now, after the new configs have parsed.
        if (!keepOld) MmkvManager.decodeServerList(subscriptionId).forEach { MmkvManager.removeServer(it) }
        configs.forEach {
            // remarks is read only when it is a primitive; an absent, object or array value gives
            // empty remarks.
            val remarks = it.get("remarks")?.takeIf { r -> r.isJsonPrimitive }?.asString.orEmpty()
            // Every config gets a fresh guid, so pasting the same text twice stores each server
            // twice in the default group.
            MmkvManager.encodeServerConfig(UUID.randomUUID().toString(), ServerConfig(subscriptionId, remarks, it.toString()))
        }
        return configs.size
    }
}
