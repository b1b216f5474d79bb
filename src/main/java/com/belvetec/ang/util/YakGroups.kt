package com.belvetec.ang.util

import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager

/**
 * Yak-specific subscription-group policy.
 *
 * A hidden system group is the default subscription group while it holds no servers.
 * Such a group is left out of the visible groups.
 */
object YakGroups {

    /** Display name for groups created by a subscription import. */
    const val IMPORTED_SUBSCRIPTION_NAME = "Yak VPN"

    /** Upstream's hardcoded name for an imported group. */
    private const val UPSTREAM_IMPORTED_NAME = "import sub"

    /**
     * True if [guid] is the default subscription group and it holds no servers.
     */
    fun isHiddenDefault(guid: String): Boolean =
        guid == SettingsManager.DEFAULT_SUBSCRIPTION_ID &&
            MmkvManager.decodeServerList(guid).isEmpty()

    /** All groups except the hidden default group. */
    fun visible(subscriptions: List<SubscriptionCache>): List<SubscriptionCache> =
        subscriptions.filterNot { isHiddenDefault(it.guid) }

    /** Guids of stored groups that are hidden. */
    fun hiddenIds(): List<String> =
        MmkvManager.decodeSubscriptions().map { it.guid }.filter { isHiddenDefault(it) }

    /**
     * Rename groups created by a prior import ("import sub") to "Yak VPN".
     */
    fun migrateImportedNames() {
        try {
            // Only remarks exactly equal to "import sub" match. Renamed groups no longer match, so
            // running this again changes nothing.
            MmkvManager.decodeSubscriptions()
                .filter { it.subscription.remarks == UPSTREAM_IMPORTED_NAME }
                .forEach {
                    it.subscription.remarks = IMPORTED_SUBSCRIPTION_NAME
                    // Each group is written as soon as it is renamed, so if a later one throws,
                    // the earlier renames stay stored.
                    MmkvManager.encodeSubscription(it.guid, it.subscription)
                }
        } catch (e: Exception) {
            // Errors are logged, not rethrown, so a failed rename never stops the caller.
            LogUtil.e("online.yakvpn.android", "Yak: failed to rename imported subscriptions", e)
        }
    }

}
