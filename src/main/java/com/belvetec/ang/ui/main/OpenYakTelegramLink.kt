/*
 * Fetches a Telegram link on the IO dispatcher, then opens it with a hint toast, or shows an error
 * toast.
 */
package com.belvetec.ang.ui.main

import android.content.Context

import com.belvetec.ang.R
import com.belvetec.ang.extension.toast
import com.belvetec.ang.util.Utils
import com.belvetec.ang.util.YakPay

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openYakTelegramLink(context: Context) {
    // runCatching turns any exception from the fetch into null, so a failed fetch takes the error
    // branch.
    val url = runCatching {
        withContext(Dispatchers.IO) { YakPay.linkTelegramUrl(context) }
    }.getOrNull()
    if (url != null) {
        Utils.openUri(context, url)
        context.toast(R.string.yak_tg_link_hint)
    } else {
        context.toast(R.string.yak_renew_error)
    }
}
