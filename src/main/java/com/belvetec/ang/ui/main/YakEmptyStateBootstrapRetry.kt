/*
 * Repeats the bootstrap sequence: refresh device and welcome state, then possibly start a trial.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.MutableState
import com.belvetec.ang.util.YakPay

internal suspend fun yakEmptyStateBootstrapRetry(
    registered: Boolean,
    hwid: String,
    device: MutableState<YakPay.DeviceState?>,
    welcome: MutableState<YakWelcome?>,
    busy: MutableState<Boolean>,
    onAction: (MainAction) -> Unit,
    message: MutableState<Int?>,
    emailMode: MutableState<YakEmailMode?>,
) {
    yakEmptyStateRefresh(hwid, device, welcome, busy, onAction)
    // Starts the trial only when registered and the refreshed device's trialAvailable is true; a
    // null device skips it.
    if (registered && yakEmptyStateDeviceValue(device)?.trialAvailable == true) {
        yakEmptyStateStartTrial(busy, message, hwid, device, onAction, emailMode)
    }
}
