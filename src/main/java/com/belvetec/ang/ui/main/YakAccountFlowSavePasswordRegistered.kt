package com.belvetec.ang.ui.main

import android.content.Context

import androidx.compose.runtime.MutableState

import com.belvetec.ang.util.YakPay

internal class YakAccountFlowSavePasswordRegistered(
    private val context: Context,
    private val emailState: MutableState<String>,
    private val codeState: MutableState<String>,
    private val flowState: MutableState<String>,
    private val pw1State: MutableState<String>,
) {
    /**
     * The state objects are kept rather than their values, and the helpers read them on each
     * invoke.
     */
    suspend operator fun invoke(): Boolean {
        return YakPay.verifyCode(
            context,
            yakAccountFlowEmail(emailState),
            yakAccountFlowCode(codeState),
            yakAccountFlowStep(flowState),
            yakAccountFlowPw1(pw1State),
        )
    }
}
