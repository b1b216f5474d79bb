/*
 * Unlinks one device through YakPay on the IO dispatcher and reports the outcome with a toast; on
 * success it also bumps a shared tick counter and calls onChanged.
 */
package com.belvetec.ang.ui.main

import android.content.Context

import androidx.compose.runtime.MutableIntState

import com.belvetec.ang.R
import com.belvetec.ang.extension.toast
import com.belvetec.ang.util.YakPay

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class YakDevicesCardUnlinkAction(
    private val context: Context,
    private val device: YakPay.Device,
    private val onChanged: () -> Unit,
    private val tickState: MutableIntState,
) {
    suspend operator fun invoke() {
        // runCatching turns any exception from the unlink into the error toast instead of
        // propagating it to the caller.
        runCatching { withContext(Dispatchers.IO) { YakPay.unlinkDevice(context, device.hwid) } }
            .onSuccess {
                context.toast(R.string.yak_devices_unlinked)
                // The tick goes up by one, for example 3 to 4, so anything reading tickState sees
                // a new value.
                yakDevicesCardSetTick(tickState, yakDevicesCardTick(tickState) + 1)
                onChanged()
            }
            .onFailure { context.toast(R.string.yak_renew_error) }
    }
}
