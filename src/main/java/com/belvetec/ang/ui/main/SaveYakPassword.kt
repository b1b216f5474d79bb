/*
 * Runs the password change off the main thread and reports the outcome only through the passed
 * Compose states and the onSaved callback.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belvetec.ang.R
import com.belvetec.ang.util.YakPay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// changeYakPassword выполняется в Dispatchers.IO; код ошибки сервера
// превращается в текст для диалога, busy снимается в любом случае.
suspend fun saveYakPassword(
    context: Context,
    old: MutableState<String>,
    hasPassword: Boolean,
    pw1: MutableState<String>,
    error: MutableState<Int?>,
    busy: MutableState<Boolean>,
    onSaved: () -> Unit
) {
    try {
        // When hasPassword is false, changeYakPassword sends null instead of the old password.
        withContext(Dispatchers.IO) { changeYakPassword(context, old, hasPassword, pw1) }
        // onSaved runs only if the change threw nothing; an exception thrown by onSaved itself
        // also lands in the catch below.
        onSaved()
    } catch (e: Exception) {
        // Any exception that is not an HttpError yields a null detail and falls to the generic
        // error text.
        when ((e as? YakPay.HttpError)?.detail) {
            "password_email" -> error.value = R.string.yak_pw_email
            "password_short" -> error.value = R.string.yak_pw_short
            "password_long" -> error.value = R.string.yak_pw_long
            "password_same" -> error.value = R.string.yak_pw_same
            "password_weak" -> error.value = R.string.yak_pw_weak
            "wrong_password" -> error.value = R.string.yak_pw_old_bad
            else -> error.value = R.string.yak_renew_error
        }
    }
    busy.value = false
}
