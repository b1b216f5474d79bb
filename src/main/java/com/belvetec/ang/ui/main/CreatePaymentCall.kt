package com.belvetec.ang.ui.main

import androidx.compose.runtime.MutableState

import com.belvetec.ang.util.YakPay

/**
 * Calls the matching create-payment endpoint depending on showDevices.
 *
 * @param showDevices  true = pay for a device pack.
 * @param chosenPack   selected device pack (used only when showDevices == true).
 * @param chosen       selected tariff tier (used only when showDevices == false).
 * @param chosenDevices selected device count (used only when showDevices == false).
 */
internal suspend fun createPaymentCall(
    showDevices: Boolean,
    chosenPack: YakPay.DevicePack?,
    chosen: YakPay.Tariff?,
    chosenDevices: Int?,
    who: MutableState<YakPay.Caller?>,
    provider: MutableState<String?>
): YakPay.Created =
    if (showDevices)
        /**
         * A device pack pays by its total only, and chosenDevices is ignored. Both branches need a
         * provider; a null provider, or a null pack or tier in its branch, throws
         * NullPointerException.
         */
        YakPay.createDevicePayment(
            yakRenewSheetCaller(who),
            chosenPack!!.total,
            yakRenewSheetProvider(provider)!!,
        )
    else
        YakPay.createPayment(
            yakRenewSheetCaller(who),
            chosen!!,
            chosenDevices,
            yakRenewSheetProvider(provider)!!,
        )
