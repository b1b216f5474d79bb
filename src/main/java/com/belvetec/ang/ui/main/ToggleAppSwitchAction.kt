/*
 * Switch callback that forwards the switch's new value to toggle for one app.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.MutableState

/** Switch toggle action. */
internal class ToggleAppSwitchAction(
    private val app: YakApp,
    private val selected: MutableState<Set<String>>,
    private val changed: MutableState<Boolean>,
) : (Boolean) -> Unit {
    /**
     * The requested state comes from the switch, not from a captured value.
     */
    override fun invoke(enabled: Boolean) = toggle(selected, changed, app.pkg, enabled)
}
