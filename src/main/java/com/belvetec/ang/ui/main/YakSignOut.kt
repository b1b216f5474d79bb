package com.belvetec.ang.ui.main

import android.content.Context
import com.belvetec.ang.util.YakPay

/**
 * Nothing is moved to IO here, so it runs on the caller's dispatcher.
 */
internal suspend fun yakSignOut(context: Context) {
    // Drop the YakVPN subscriptions before ending the session.
    YakPay.removeYakSubscriptions()
    YakPay.signOut(context)
}
