package com.belvetec.ang.ui.main

import androidx.compose.runtime.MutableState

import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.YakPay

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Background coroutine body: calls unfreeze, dismisses and passes on the result on success, logs + flags failure on error. */
internal suspend fun unfreezeJob(
    onDismiss: () -> Unit,
    onUnfrozen: (tier: String) -> Unit,
    who: MutableState<YakPay.Caller?>,
    failed: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    try {
        val newTier = withContext(Dispatchers.IO) { unfreezeCall(who) }
        // The sheet is dismissed before the new tier is handed on.
        onDismiss()
        onUnfrozen(newTier)
    } catch (e: Exception) {
        LogUtil.e("online.yakvpn.android", "YakPay: unfreeze failed", e)
        // Failure keeps the sheet open and flags the error; nothing is passed on.
        yakRenewSheetSetFailed(failed, true)
    } finally {
        // Clears busy after success and after failure alike.
        yakRenewSheetSetBusy(busy, false)
    }
}
