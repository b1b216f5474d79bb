/*
 * Starts a trial directly, with no prior refresh and no registration or trialAvailable check,
 * unlike the bootstrap functions that guard it.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.MutableState
import com.belvetec.ang.util.YakPay

internal suspend fun yakEmptyStateStartTrialOnly(
    busy: MutableState<Boolean>,
    message: MutableState<Int?>,
    hwid: String,
    device: MutableState<YakPay.DeviceState?>,
    onAction: (MainAction) -> Unit,
    emailMode: MutableState<YakEmailMode?>,
) {
    yakEmptyStateStartTrial(busy, message, hwid, device, onAction, emailMode)
}
