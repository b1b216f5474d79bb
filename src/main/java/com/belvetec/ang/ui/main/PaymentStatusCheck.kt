package com.belvetec.ang.ui.main

import android.content.Context

import com.belvetec.ang.util.YakPay

/** Status check for the pending payment. */
internal suspend fun paymentStatusCheck(context: Context, id: String): YakPay.Status =
    YakPay.checkStatus(YakPay.pendingCaller(context), id)
