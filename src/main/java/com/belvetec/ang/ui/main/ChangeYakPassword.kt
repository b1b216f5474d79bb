package com.belvetec.ang.ui.main

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belvetec.ang.util.YakPay

// Смена пароля аккаунта. Текущий пароль передаётся только тем, у кого
// он уже есть; иначе вместо него уходит null.
suspend fun changeYakPassword(context: Context, old: MutableState<String>, hasPassword: Boolean, pw1: MutableState<String>) {
    // Both fields are read when the call is made, so later edits are not sent.
    YakPay.changePassword(
        context,
        old = if (hasPassword) old.value else null,
        new = pw1.value
    )
}
