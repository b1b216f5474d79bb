/*
 * Runs just the refresh of device and welcome state, skipping the registration check and trial
 * start that the bootstrap functions add.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.MutableState
import com.belvetec.ang.util.YakPay

internal suspend fun yakEmptyStateRefreshOnly(
    hwid: String,
    device: MutableState<YakPay.DeviceState?>,
    welcome: MutableState<YakWelcome?>,
    busy: MutableState<Boolean>,
    onAction: (MainAction) -> Unit,
) {
    yakEmptyStateRefresh(hwid, device, welcome, busy, onAction)
}
