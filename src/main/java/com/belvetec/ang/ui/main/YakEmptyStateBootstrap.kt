/*
 * Refreshes device and welcome state, then starts a trial only when registered and the refreshed
 * device offers one.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.MutableState
import com.belvetec.ang.util.YakPay

internal suspend fun yakEmptyStateBootstrap(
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
    // Checked after the refresh; a null device or a false flag skips the trial.
    if (registered && yakEmptyStateDeviceValue(device)?.trialAvailable == true) {
        yakEmptyStateStartTrial(busy, message, hwid, device, onAction, emailMode)
    }
}
