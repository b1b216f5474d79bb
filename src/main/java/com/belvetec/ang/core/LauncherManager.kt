/*
 * Holds the shared running flag that MainViewModel collects into its UI state; stopService only
 * clears the flag and never uses its context.
 */
package com.belvetec.ang.core

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The VPN service's state. The engine that starts a tunnel is not part of this app's code, so
 * nothing here starts one; [stopService] marks the service stopped.
 */
object LauncherManager {
    val running = MutableStateFlow(false)

    fun stopService(context: Context) {
        running.value = false
    }
}
