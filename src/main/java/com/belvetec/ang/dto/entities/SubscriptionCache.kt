/*
 * Records stored as Gson JSON: groups keyed by guid, and servers that point back to their group
 * through subscriptionId.
 */
package com.belvetec.ang.dto.entities

/** A stored subscription group and its guid. */
data class SubscriptionCache(val guid: String, val subscription: SubscriptionItem)

/**
 * addedTime defaults to the moment of creation and orders decodeSubscriptions oldest first.
 */
data class SubscriptionItem(
    var remarks: String = "",
    var url: String = "",
    var enabled: Boolean = true,
    val addedTime: Long = System.currentTimeMillis(),
)

/** One stored server: its group, its remarks and its full config JSON. */
data class ServerConfig(val subscriptionId: String, val remarks: String, val json: String)
