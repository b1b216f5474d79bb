/*
 * Shared building blocks for the main screen: the palette and shapes, a D-pad focus modifier for
 * text fields, small state helpers and composables used by other tabs. toggle writes the per-app
 * selection to MMKV settings on every change and sets a caller-owned flag. YakServerTile splits a
 * server's remarks into an optional leading flag and a display name before drawing.
 * YakUpdateBanner follows YakNotifier.update and draws nothing while it is null. YakInlineDialog
 * draws a dialog inside the current window with its own scrim, back handling and tap-outside
 * dismissal.
 */
package com.belvetec.ang.ui.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.Utils
import com.belvetec.ang.util.YakNotifier
import com.belvetec.ang.util.YakPay

/**
 * Fixed colors given as ARGB hex. bad is the red that the error texts in YakSettingsTab and
 * unlinkDeviceButtonText use.
 */
object YakColors {
    val Night = Color(0xFF1B1611)
    val Bark = Color(0xFF2A221A)
    val Brown = Color(0xFF3A2E22)
    val Cream = Color(0xFFF5EBDD)
    val Dust = Color(0xFFB3A392)
    val Amber = Color(0xFFF2A93B)
    val AmberDark = Color(0xFFB86E00)
    val bad = Color(0xFFC62828)
}

/**
 * Loaded from the bundled font resource. Headings apply it by copying a theme text style with only
 * fontFamily changed.
 */
val yakHead = FontFamily(Font(R.font.yak_head))
/**
 * Cards use 16dp corners and chips 12dp. YakServerTile, YakUpdateBanner and YakInlineDialog all
 * clip to yakCardShape.
 */
val yakCardShape = RoundedCornerShape(16.dp)
val yakChipShape = RoundedCornerShape(12.dp)

/** D-pad up/down moves focus out of a text field on TV. */
fun Modifier.yakDpad(): Modifier = composed {
    // composed is needed because the focus manager is a CompositionLocal that must be read during
    // composition, once per element that uses the modifier.
    val focus = LocalFocusManager.current
    onPreviewKeyEvent { e ->
        when {
            // Only key-down is handled. Key-up events return false and go on to the focused field
            // unchanged.
            e.type != KeyEventType.KeyDown -> false
            // The moveFocus result is returned as the handled flag. When no element lies in that
            // direction it returns false, and the text field still receives the key.
            e.key == Key.DirectionDown -> focus.moveFocus(FocusDirection.Down)
            e.key == Key.DirectionUp -> focus.moveFocus(FocusDirection.Up)
            else -> false
        }
    }
}

internal enum class YakAppsMode { All, Only, Except }

/**
 * A data class, so two entries are equal only when name, pkg and system all match.
 */
data class YakApp(val name: String, val pkg: String, val system: Boolean)

/** What the e-mail code dialog does: sign in by code, sign in to start the trial, or link an e-mail. */
internal enum class YakEmailMode { Login, Trial, Link }

@Composable
internal fun searchIcon() {
    Icon(painterResource(R.drawable.ic_scan_24dp), contentDescription = null, modifier = Modifier.size(20.dp))
}

@Composable
internal fun searchPlaceholder() {
    Text(stringResource(R.string.yak_apps_search))
}

@Composable
internal fun YakAppsLoading() {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = YakUi.accent)
    }
}

// Each toggle rewrites the whole stored set rather than a change. It also raises the reconnect
// hint.
internal fun toggle(selected: MutableState<Set<String>>, changed: MutableState<Boolean>, pkg: String, enabled: Boolean) {
    // Set plus and minus return new sets, so the assignment triggers recomposition. Adding a
    // package already present, or removing an absent one, still writes storage and sets changed.
    selected.value = if (enabled) selected.value + pkg else selected.value - pkg
    // A mutable copy is handed to storage, while selected keeps holding the read-only set.
    MmkvManager.encodeSettings("pref_per_app_proxy_set", selected.value.toMutableSet())
    changed.value = true
}

// State accessors of the handlers.
internal fun yakRenewSheetCaller(who: MutableState<YakPay.Caller?>): YakPay.Caller = who.value!!
/**
 * Each accessor only reads or writes the given state. A read made while a composable runs still
 * subscribes that composable to later changes, even through these helpers.
 */
internal fun yakRenewSheetProvider(provider: MutableState<String?>): String? = provider.value
internal fun yakRenewSheetSetBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
internal fun yakRenewSheetSetFailed(failed: MutableState<Boolean>, value: Boolean) { failed.value = value }
internal fun yakAccountFlowEmail(email: MutableState<String>): String = email.value
internal fun yakAccountFlowCode(code: MutableState<String>): String = code.value
internal fun yakAccountFlowStep(flow: MutableState<String>): String = flow.value
internal fun yakAccountFlowPassword(password: MutableState<String>): String = password.value
internal fun yakAccountFlowPw1(pw1: MutableState<String>): String = pw1.value
internal fun yakEmailCodeDialogEmail(email: MutableState<String>): String = email.value
internal fun yakEmailCodeDialogMode(mode: MutableState<YakEmailMode>): YakEmailMode = mode.value
internal fun yakEmailCodeDialogCode(code: MutableState<String>): String = code.value
internal fun yakDevicesCardTick(tick: MutableIntState): Int = tick.intValue
internal fun yakDevicesCardSetTick(tick: MutableIntState, value: Int) { tick.intValue = value }
internal fun yakEmptyStateDeviceValue(device: MutableState<YakPay.DeviceState?>): YakPay.DeviceState? = device.value
internal fun yakEmptyStateSetBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

/** A server row: flag circle from the remarks' leading flag, the name, the delay, the selection. */
@Composable
internal fun YakServerTile(
    remarks: String,
    delayMs: Long,
    delayTesting: Boolean,
    selected: Boolean,
    online: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Works on code points rather than chars because a flag emoji is two regional-indicator code
    // points, each stored as a surrogate pair, so indexing by char would split them.
    val cps = remarks.trim().codePoints().toArray()
    // If flagCountryCode accepts the first two code points, they become flag and the trimmed rest
    // becomes name. With fewer than two code points, or a rejected pair, flag is null and name is
    // the whole trimmed remarks.
    val flag = if (cps.size >= 2 && flagCountryCode(String(cps, 0, 2)) != null) String(cps, 0, 2) else null
    val name = if (flag != null) String(cps, 2, cps.size - 2).trim() else remarks.trim()
    Row(
        modifier = modifier
            .clip(yakCardShape)
            .background(if (selected) YakUi.accent else YakUi.card)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        YakFlagCircle(flag = flag, fallback = name, size = 36.dp)
        // Selected tiles use onAccent against the accent background. Otherwise offline servers are
        // drawn muted and online ones in the normal text color.
        Text(
            name,
            modifier = Modifier.weight(1f),
            color = if (selected) YakUi.onAccent else if (online) YakUi.text else YakUi.muted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A running test shows a small spinner in place of the delay. A delay of 0 or below shows
        // nothing; for example, -1 leaves the slot empty.
        when {
            delayTesting -> CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            delayMs > 0 -> Text("$delayMs ms", color = if (selected) YakUi.onAccent else YakUi.muted)
        }
    }
}

/** Banner while [YakNotifier.update] holds an update; a tap opens its download. */
@Composable
internal fun YakUpdateBanner() {
    // collectAsState recomposes the banner each time YakNotifier.update emits.
    val update by YakNotifier.update.collectAsState()
    // Returning early draws nothing while no update is held.
    val info = update ?: return
    val context = LocalContext.current
    // With no downloadUrl a tap does nothing. A null latestVersion formats the body with an empty
    // string.
    Column(
        Modifier.fillMaxWidth().clip(yakCardShape).background(YakUi.tile)
            .clickable { info.downloadUrl?.let { Utils.openUri(context, it) } }
            .padding(14.dp),
    ) {
        Text(stringResource(R.string.yak_update_title), color = YakUi.text, style = MaterialTheme.typography.titleSmall)
        Text(stringResource(R.string.yak_update_body, info.latestVersion.orEmpty()), color = YakUi.muted)
    }
}

/**
 * A dialog drawn in the screen's own window over a scrim, for dialogs with text fields: a dialog
 * window gives its first field focus at once, before the user taps it.
 */
@Composable
internal fun YakInlineDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: @Composable () -> Unit,
    icon: @Composable () -> Unit = {},
    title: @Composable () -> Unit = {},
    text: @Composable () -> Unit,
) {
    // Back dismisses just as a scrim tap does, since no separate dialog window exists to handle
    // it.
    BackHandler(onBack = onDismissRequest)
    // The scrim fills the screen and calls onDismissRequest on any tap that reaches it.
    Box(
        Modifier.fillMaxSize().background(Color(0x99000000)).pointerInput(Unit) { detectTapGestures { onDismissRequest() } },
        contentAlignment = Alignment.Center,
    ) {
        // The outer 24dp padding leaves a margin around the card, and the inner padding sits
        // inside the surface background. The empty tap detector consumes taps on the card, so they
        // never reach the scrim and dismiss it.
        Column(
            Modifier.padding(24.dp).fillMaxWidth().clip(yakCardShape).background(MaterialTheme.colorScheme.surface)
                .pointerInput(Unit) { detectTapGestures { } }.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            icon()
            ProvideTextStyle(MaterialTheme.typography.titleLarge) { title() }
            text()
            // Dismiss is placed before confirm, so confirm ends up at the trailing edge.
            Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                dismissButton()
                confirmButton()
            }
        }
    }
}
