/*
 * Looks up this device by its hardware id and returns its subscription URL, which may be null.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import com.belvetec.ang.util.DeviceIdentity
import com.belvetec.ang.util.YakPay

internal suspend fun yakSubscriptionUrl(context: Context): String? =
    YakPay.device(DeviceIdentity.hwid(context)).subscriptionUrl
