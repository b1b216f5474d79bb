/*
 * Fetches the device list from YakPay for a Context, suspending until it arrives.
 */
package com.belvetec.ang.ui.main

import android.content.Context

import com.belvetec.ang.util.YakPay

internal class YakDevicesCardLoad(
    private val context: Context,
) {
    suspend operator fun invoke(): List<YakPay.Device> = YakPay.devices(context)
}
