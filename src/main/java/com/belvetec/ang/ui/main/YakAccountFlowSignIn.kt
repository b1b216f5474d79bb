/*
 * Signs in by reading email and password from two Compose states and calling YakPay.passwordLogin
 * with a Context, suspending until it returns.
 */
package com.belvetec.ang.ui.main

import android.content.Context

import androidx.compose.runtime.MutableState

import com.belvetec.ang.util.YakPay

internal class YakAccountFlowSignIn(
    private val context: Context,
    private val emailState: MutableState<String>,
    private val passwordState: MutableState<String>,
) {
    suspend operator fun invoke() {
        YakPay.passwordLogin(context, yakAccountFlowEmail(emailState), yakAccountFlowPassword(passwordState))
    }
}
