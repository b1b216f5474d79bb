/*
 * Zero-argument callback that picks the server identified by this row's guid.
 */
package com.belvetec.ang.ui.main

internal class YakHomeTabPickRow(
    private val pickServer: (String) -> Unit,
    private val row: ServerRowUiModel,
) : () -> Unit {
    override fun invoke() {
        pickServer(row.guid)
    }
}
