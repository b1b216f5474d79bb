/*
 * Forwards the email, code and flow step held in three Compose states to YakPay.checkCode,
 * suspending the calling coroutine until it returns.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.MutableState

import com.belvetec.ang.util.YakPay

internal class YakAccountFlowCheckCode(
    private val emailState: MutableState<String>,
    private val codeState: MutableState<String>,
    private val flowState: MutableState<String>,
) {
    suspend operator fun invoke() {
        YakPay.checkCode(yakAccountFlowEmail(emailState), yakAccountFlowCode(codeState), yakAccountFlowStep(flowState))
    }
}
