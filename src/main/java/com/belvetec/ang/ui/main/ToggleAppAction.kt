/*
 * Row click callback that passes toggle the shared selected and changed states.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.MutableState

/** Row tap toggle action. */
internal class ToggleAppAction(
    private val app: YakApp,
    private val on: Boolean,
    private val selected: MutableState<Set<String>>,
    private val changed: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Requests the opposite of on, so a row built with on true asks for false.
     */
    override fun invoke() = toggle(selected, changed, app.pkg, !on)
}
