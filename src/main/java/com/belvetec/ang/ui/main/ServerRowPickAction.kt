package com.belvetec.ang.ui.main

// Click handler for a server row: passes the row's guid to onPick.
private class ServerRowPickAction(
    private val onPick: (String) -> Unit,
    private val row: ServerRowUiModel
) : () -> Unit {
    override fun invoke() {
        onPick(row.guid)
    }
}
