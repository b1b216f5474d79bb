/*
 * Renders one row of a lazy app list: an icon tile, the app's name and a switch showing whether
 * the app's package is in the shared selection set. The caller owns selectedState and
 * changedState. They are passed to ToggleAppAction when the row is clicked and to
 * ToggleAppSwitchAction when the switch changes. Each row loads its icon asynchronously.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * invoke indexes items directly, so every index the list asks for must lie within items, or it
 * throws IndexOutOfBoundsException.
 */
class YakAppItemContent(
    private val items: List<YakApp>,
    private val selectedState: MutableState<Set<String>>,
    private val changedState: MutableState<Boolean>,
    private val context: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val app = items[index]
        // Selection is keyed by package name, so two items with the same pkg always show the same
        // checked state.
        val checked = app.pkg in selectedState.value
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(yakChipShape)
                .background(YakUi.card)
                .clickable(onClick = remember(app, checked) { ToggleAppAction(app, checked, selectedState, changedState) })
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The state starts null and its producer restarts when app.pkg changes, so a reused
            // row does not keep the previous app's icon.
            val icon = produceState<ImageBitmap?>(null, app.pkg) { loadAppIcon(context, app) }
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(YakUi.tile),
                contentAlignment = Alignment.Center,
            ) {
                // Until an icon arrives, the box shows only its tile background.
                icon.value?.let { bitmap ->
                    Image(bitmap = bitmap, contentDescription = null, modifier = Modifier.size(36.dp))
                }
            }
            Spacer(Modifier.width(12.dp))
            Text(
                text = app.name,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
                color = YakUi.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The switch listener is remembered by app alone and is reused when checked changes;
            // the new value comes through onCheckedChange's Boolean argument.
            Switch(
                checked = checked,
                onCheckedChange = remember(app) { ToggleAppSwitchAction(app, selectedState, changedState) },
                colors = yakSwitchColors(),
            )
        }
    }
}
