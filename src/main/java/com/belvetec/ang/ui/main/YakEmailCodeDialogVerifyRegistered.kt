/*
 * Verifies what the user entered for the email in Compose state, choosing the YakPay call by the
 * current mode.
 */
package com.belvetec.ang.ui.main

import android.content.Context

import androidx.compose.runtime.MutableState

import com.belvetec.ang.util.YakPay

internal class YakEmailCodeDialogVerifyRegistered(
    private val context: Context,
    private val intent: String,
    private val modeState: MutableState<YakEmailMode>,
    private val emailState: MutableState<String>,
    private val codeState: MutableState<String>,
) {
    suspend operator fun invoke(): Boolean {
        // Link mode calls verifyLink and always returns false; any other mode returns verifyCode's
        // Boolean, and only that call receives the intent.
        return if (yakEmailCodeDialogMode(modeState) == YakEmailMode.Link) {
            YakPay.verifyLink(context, yakEmailCodeDialogEmail(emailState), yakEmailCodeDialogCode(codeState))
            false
        } else {
            YakPay.verifyCode(
                context,
                yakEmailCodeDialogEmail(emailState),
                yakEmailCodeDialogCode(codeState),
                intent,
            )
        }
    }
}
