/*
 * Wraps four MMKV stores: settings, groups as JSON keyed by guid, server configs keyed by guid,
 * and a main store that holds the ordered guid list and the selected guid. A server lives in two
 * places, its config entry and its place in the list, so encodeServerConfig and removeServer
 * update both. Group membership has no index; finding a group's servers decodes every stored
 * config and filters by subscriptionId.
 */
package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.ServerConfig
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.google.gson.Gson
import com.tencent.mmkv.MMKV

/** Key-value storage of settings, subscription groups and their servers. */
object MmkvManager {
    private const val ID_SETTING = "SETTING"
    private const val ID_SUB = "SUB"
    private const val ID_SERVER = "SERVER"
    private const val ID_MAIN = "MAIN"
    private const val KEY_SERVERS = "ANG_CONFIGS"
    private const val KEY_SELECTED = "SELECTED_SERVER"

    private val gson = Gson()
    /**
     * Each store opens on first use, which needs MMKV.initialize to have run before then, as the
     * application does in onCreate.
     */
    private val settingsStorage by lazy { MMKV.mmkvWithID(ID_SETTING) }
    private val subStorage by lazy { MMKV.mmkvWithID(ID_SUB) }
    private val serverStorage by lazy { MMKV.mmkvWithID(ID_SERVER) }
    private val mainStorage by lazy { MMKV.mmkvWithID(ID_MAIN) }

    fun encodeSettings(key: String, value: String?) = settingsStorage.encode(key, value)
    fun encodeSettings(key: String, value: Long) = settingsStorage.encode(key, value)
    fun encodeSettings(key: String, value: Boolean) = settingsStorage.encode(key, value)
    fun encodeSettings(key: String, value: MutableSet<String>) = settingsStorage.encode(key, value)
    fun decodeSettingsString(key: String): String? = settingsStorage.decodeString(key)
    fun decodeSettingsLong(key: String, defaultValue: Long): Long = settingsStorage.decodeLong(key, defaultValue)
    fun decodeSettingsBool(key: String, defaultValue: Boolean): Boolean = settingsStorage.decodeBool(key, defaultValue)
    fun decodeSettingsStringSet(key: String): MutableSet<String>? = settingsStorage.decodeStringSet(key)

    /** Stored groups, oldest first. */
    fun decodeSubscriptions(): List<SubscriptionCache> =
        subStorage.allKeys().mapNotNull { guid ->
            subStorage.decodeString(guid)?.let { SubscriptionCache(guid, gson.fromJson(it, SubscriptionItem::class.java)) }
        }.sortedBy { it.subscription.addedTime }

    fun encodeSubscription(guid: String, subItem: SubscriptionItem) {
        subStorage.encode(guid, gson.toJson(subItem))
    }

    fun removeSubscription(guid: String) {
        subStorage.removeValueForKey(guid)
    }

    /** Guids of all stored servers in the order they were added. */
    fun decodeServerList(): MutableList<String> =
        mainStorage.decodeString(KEY_SERVERS)?.let { gson.fromJson(it, Array<String>::class.java).toMutableList() }
            ?: mutableListOf()

    /** Guids of the servers of group [subscriptionId]. */
    fun decodeServerList(subscriptionId: String): List<String> =
        decodeServerList().filter { decodeServerConfig(it)?.subscriptionId == subscriptionId }

    fun decodeServerConfig(guid: String): ServerConfig? =
        serverStorage.decodeString(guid)?.let { gson.fromJson(it, ServerConfig::class.java) }

    fun encodeServerConfig(guid: String, config: ServerConfig) {
        serverStorage.encode(guid, gson.toJson(config))
        val list = decodeServerList()
        // Only new guids are appended, so re-encoding a server keeps its place; with a list of [a,
        // b], encoding b again leaves [a, b].
        if (guid !in list) mainStorage.encode(KEY_SERVERS, gson.toJson(list + guid))
    }

    fun removeServer(guid: String) {
        serverStorage.removeValueForKey(guid)
        // Subtracting an element removes its first occurrence; [a, b] minus c is written back
        // unchanged.
        mainStorage.encode(KEY_SERVERS, gson.toJson(decodeServerList() - guid))
        // Clears the selection when it named the removed server, so a removal never leaves the
        // selection pointing at that deleted guid.
        if (getSelectServer() == guid) mainStorage.removeValueForKey(KEY_SELECTED)
    }

    fun getSelectServer(): String? = mainStorage.decodeString(KEY_SELECTED)

    fun setSelectServer(guid: String) {
        mainStorage.encode(KEY_SELECTED, guid)
    }
}
