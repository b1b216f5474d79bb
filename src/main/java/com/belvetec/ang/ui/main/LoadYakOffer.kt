/*
 * Resolves the caller for this context, then loads that caller's offer, possibly null.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import com.belvetec.ang.util.YakPay

// Предложение для текущего пользователя (caller).
suspend fun loadYakOffer(context: Context): YakPay.Offer? {
    val caller = YakPay.caller(context)
    return YakPay.loadOffer(caller)
}
