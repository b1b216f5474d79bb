/*
 * Asks YakPay to send a code to the email held in Compose state, passing the caller's intent and a
 * flag that is true only when the mode state is Link.
 */
package com.belvetec.ang.ui.main

import android.content.Context

import androidx.compose.runtime.MutableState

import com.belvetec.ang.util.YakPay

internal class YakEmailCodeDialogSend(
    private val context: Context,
    private val intent: String,
    private val emailState: MutableState<String>,
    private val modeState: MutableState<YakEmailMode>,
) {
    suspend operator fun invoke() {
        YakPay.sendCode(
            context,
            yakEmailCodeDialogEmail(emailState),
            yakEmailCodeDialogMode(modeState) == YakEmailMode.Link,
            intent,
        )
    }
}
