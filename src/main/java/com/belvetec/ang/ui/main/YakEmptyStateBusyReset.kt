/*
 * Clears the busy flag after a 15-second suspend, unless the coroutine is cancelled first.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun yakEmptyStateBusyReset(busy: MutableState<Boolean>) {
    delay(15000)
    yakEmptyStateSetBusy(busy, false)
}
