package com.belvetec.ang.ui.main

import androidx.compose.runtime.MutableState

import com.belvetec.ang.util.YakPay

/** Calls the unfreeze API for the current caller. */
internal suspend fun unfreezeCall(who: MutableState<YakPay.Caller?>): String =
    YakPay.unfreeze(yakRenewSheetCaller(who))
