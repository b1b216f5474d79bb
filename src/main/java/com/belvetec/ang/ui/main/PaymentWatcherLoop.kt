/*
 * Polls the pending payment's status for as long as the composable stays in composition. Each pass
 * reads the pending id from YakPay and, if one exists, checks it off the main thread. A "renewed"
 * status clears the pending id and hands the status to the callback, a "canceled" status clears it
 * and shows a toast, and any other status leaves it pending.
 */
package com.belvetec.ang.ui.main

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State

import com.belvetec.ang.R
import com.belvetec.ang.extension.toast
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.YakPay

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Status watcher: checks pending payment every 4 s while pending,
 * every 15 s otherwise.
 */
@Composable
internal fun PaymentWatcherEffect(context: Context, renewed: State<(YakPay.Status) -> Unit>) {
    // Keyed on Unit, so the loop starts once and is cancelled when the composable leaves
    // composition.
    LaunchedEffect(Unit) {
        while (true) {
            val id = YakPay.pendingPaymentId()
            if (id != null) {
                try {
                    val st = withContext(Dispatchers.IO) { paymentStatusCheck(context, id) }
                    if (st.status == "renewed") {
                        // Clearing before the callback stops the next pass from reporting the same
                        // payment twice.
                        YakPay.clearPending()
                        // Reading the State each time calls the newest callback rather than the
                        // one captured at launch.
                        renewed.value(st)
                    } else if (st.status == "canceled") {
                        YakPay.clearPending()
                        context.toast(R.string.yak_pay_canceled)
                    }
                } catch (e: Exception) {
                    // The pending id stays set, so the check is retried after 4 s.
                    LogUtil.w("online.yakvpn.android", "YakPay: status check failed: ${e.message}")
                }
            }
            delay(if (id != null) 4_000L else 15_000L)
        }
    }
}
