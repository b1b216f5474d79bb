/*
 * Renders one row of a lazy server list. invoke looks up the row by index and wraps the pick
 * callback for that row. It passes the row's remarks, test delay, the shared testing flag and
 * whether its guid matches selectedGuid to YakServerTile.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class YakHomeServerItem(
    private val items: List<ServerRowUiModel>,
    private val ui: MainUiState,
    private val selectedGuid: String,
    private val pickServer: (ServerRowUiModel) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // Keyed on pickServer and item, so the same click lambda is reused across recompositions
        // until either changes.
        val pickServerAction = remember(pickServer, item) {
            { pickServer(item) }
        }
        YakServerTile(
            remarks = item.remarks,
            delayMs = item.testDelayMillis,
            delayTesting = ui.isTesting,
            selected = item.guid == selectedGuid,
            online = true,
            onClick = pickServerAction,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
