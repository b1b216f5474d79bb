/*
 * Refreshes the profile state, then re-imports the subscription when the server returns a URL
 * different from the stored one.
 */
package com.belvetec.ang.ui.main

import android.content.Context

import androidx.compose.runtime.MutableState

import com.belvetec.ang.util.YakPay

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun syncYakSubscription(
    onAction: (MainAction) -> Unit,
    context: Context,
    profileState: MutableState<YakPay.Profile?>,
    hwid: String
) {
    // If the fetch fails or yields null, the previous profile is kept instead of being cleared.
    val profile = runCatching {
        withContext(Dispatchers.IO) { YakPay.profile(context) }
    }.getOrNull() ?: profileState.value
    profileState.value = profile

    val freshUrl = runCatching {
        withContext(Dispatchers.IO) { loadYakServerUrl(hwid) }
    }.getOrNull()
    val currentUrl = YakPay.subscriptionUrl()
    // Both URLs must be present, and trimEnd with an empty char array removes nothing, so any
    // difference triggers the re-import.
    if (freshUrl != null && currentUrl != null &&
        currentUrl.trimEnd(*charArrayOf()) != freshUrl.trimEnd(*charArrayOf())
    ) {
        YakPay.removeOtherSubscriptions(freshUrl)
        onAction(MainAction.ImportBatchConfig(freshUrl))
    }
}
