/*
 * Checks the Yak session once a minute until the calling coroutine is cancelled. When the check
 * returns false, it stops the service and drops Yak subscriptions and the session on IO. It then
 * reloads the server list, switches to tab 0 and shows a toast.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import androidx.compose.runtime.MutableIntState
import com.belvetec.ang.R
import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.extension.toast
import com.belvetec.ang.util.YakPay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private const val SESSION_CHECK_INTERVAL_MS = 60_000L

internal suspend fun watchYakSession(
    context: Context,
    mainViewModel: MainViewModel,
    tab: MutableIntState,
) {
    while (true) {
        if (withContext(Dispatchers.IO) { YakPay.sessionAlive(context) } == false) {
            LauncherManager.stopService(context)
            withContext(Dispatchers.IO) {
                YakPay.removeYakSubscriptions()
                YakPay.forgetSession()
            }
            mainViewModel.reloadServerList()
            tab.intValue = 0
            context.toast(R.string.yak_signed_out)
        }
        // The delay comes after the check, so the first check runs as soon as the watch starts.
        delay(SESSION_CHECK_INTERVAL_MS)
    }
}
