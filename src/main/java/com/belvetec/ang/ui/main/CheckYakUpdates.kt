/*
 * Polls for an update in an endless loop and puts it in ask, unless its version equals the one
 * stored under yak_update_asked.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.MutableState

import com.belvetec.ang.dto.CheckUpdateResult
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.YakNotifier

import kotlinx.coroutines.delay

internal suspend fun checkYakUpdates(ask: MutableState<CheckUpdateResult?>) {
    while (true) {
        val upd = YakNotifier.checkUpdate()
        if (upd != null && upd.hasUpdate && upd.latestVersion != null) {
            val last = MmkvManager.decodeSettingsString("yak_update_asked")
            if (last != upd.latestVersion) {
                ask.value = upd
            }
        }
        // Waits six hours between checks (21,600,000 ms); cancelling the calling coroutine ends
        // the loop here.
        delay(6 * 60 * 60 * 1000L)
    }
}
