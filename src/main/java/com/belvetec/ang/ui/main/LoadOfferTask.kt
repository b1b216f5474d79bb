package com.belvetec.ang.ui.main

import androidx.compose.runtime.MutableState

import com.belvetec.ang.util.YakPay

/** Loads the offer catalogue for the given caller. */
internal suspend fun loadOfferTask(who: MutableState<YakPay.Caller?>): YakPay.Offer =
    YakPay.loadOffer(yakRenewSheetCaller(who))
