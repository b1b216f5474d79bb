/*
 * Logs in with a Yak ID on the IO dispatcher, then shows a toast and hands the returned URL to
 * onSuccess. On any exception it logs a warning and maps the HTTP status to an error string id.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belvetec.ang.R
import com.belvetec.ang.extension.toast
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.YakPay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun yakIdLogin(
    context: Context,
    digits: String,
    onSuccess: (String?) -> Unit,
    error: MutableState<Int?>,
    busy: MutableState<Boolean>,
) {
    try {
        val url = withContext(Dispatchers.IO) { YakPay.loginByYakId(context, digits) }
        context.toast(R.string.yak_id_login_ok)
        onSuccess(url)
    } catch (e: Exception) {
        LogUtil.w("online.yakvpn.android", "YakPay: Yak ID login failed: ${e.message}")
        // Exceptions other than HttpError give a null code and fall to the generic message; for
        // example, an HttpError with code 429 shows yak_id_many.
        when ((e as? YakPay.HttpError)?.code) {
            404 -> error.value = R.string.yak_id_unknown
            429 -> error.value = R.string.yak_id_many
            else -> error.value = R.string.yak_renew_error
        }
        // busy is reset only on failure; the success path leaves it set.
        busy.value = false
    }
}
