/*
 * Lets the user choose how per-app proxying treats apps (all apps, only the chosen ones, or all
 * except the chosen ones) and pick which installed apps are chosen. The mode is read from and
 * written to two boolean settings, and the chosen package names come from a string-set setting.
 * The installed apps load on the IO dispatcher and are then filtered and sorted into the visible
 * list. Row content comes from YakAppItemContent, which receives the selection and reconnect state
 * holders themselves rather than their values. Changing the mode raises a reconnect hint, which is
 * shown only while isRunning is true.
 */
package com.belvetec.ang.ui.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Режим per-app proxy по настройкам v2rayNG. */
private fun readMode(): YakAppsMode = when {
    // When pref_per_app_proxy is false the result is All whatever pref_bypass_apps holds. With it
    // true, the bypass flag picks Except over Only.
    !MmkvManager.decodeSettingsBool("pref_per_app_proxy", false) -> YakAppsMode.All
    MmkvManager.decodeSettingsBool("pref_bypass_apps", false) -> YakAppsMode.Except
    else -> YakAppsMode.Only
}

/**
 * Inverse of readMode: All writes (false, false), Only writes (true, false) and Except writes
 * (true, true), so a later readMode returns the mode saved here.
 */
private fun saveMode(mode: YakAppsMode) {
    MmkvManager.encodeSettings("pref_per_app_proxy", mode != YakAppsMode.All)
    MmkvManager.encodeSettings("pref_bypass_apps", mode == YakAppsMode.Except)
}

/**
 * Full-page composable; the system back gesture and the header arrow both call onBack.
 */
@Composable
fun YakAppsPage(isRunning: Boolean, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    // remember has no keys, so the settings are read once when the page enters composition and not
    // re-read while it stays shown.
    var mode by remember { mutableStateOf(readMode()) }
    // A null stored set becomes empty. The MutableState object is kept alongside the delegate
    // below because it is handed to YakAppItemContent.
    val selectedState = remember {
        mutableStateOf(
            MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set")?.toSet()
                ?: emptySet()
        )
    }
    val selected by selectedState
    var query by remember { mutableStateOf("") }
    var showSystem by remember { mutableStateOf(false) }
    // As with selection, the holder goes to the row content, and the delegate is used for the mode
    // clicks.
    val reconnectState = remember { mutableStateOf(false) }
    var reconnectPending by reconnectState

    // Грузим список установленных приложений фоном.
    val apps by produceState<List<YakApp>?>(null) {
        // The value starts as null, and null means the apps are still loading; the list below and
        // the loading item both test for it.
        value = withContext(Dispatchers.IO) { loadInstalledApps(context) }
    }

    // Отмеченные всегда наверху, остальное — по имени. Системные — под переключателем.
    val list = remember(apps, query, showSystem, selected, mode) {
        // System apps are dropped unless the switch is on or the app is already chosen, so chosen
        // system apps never vanish. The query is trimmed and lowercased and matched against the
        // lowercased name or the package name. The sort puts false before true on "not selected",
        // so a chosen app named Zed comes before an unchosen Alpha, and each group is ordered by
        // name.
        val q = query.trim().lowercase()
        (apps ?: emptyList())
            .filter { showSystem || !it.system || it.pkg in selected }
            .filter { q.isEmpty() || it.name.lowercase().contains(q) || it.pkg.contains(q) }
            .sortedWith(compareBy<YakApp> { it.pkg !in selected }.thenBy { it.name.lowercase() })
    }

    // Items in order: header, mode card, then search, system switch, count and app rows when the
    // mode is not All.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    YakMainScreenLambdas.appsBackIcon()
                }
                Text(
                    stringResource(R.string.yak_settings_per_app),
                    color = YakUi.text,
                    style = MaterialTheme.typography.titleMedium.copy(fontFamily = yakHead),
                )
            }
        }

        item {
            // Режим маршрутизации — карточка с радио.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(yakCardShape)
                    .background(YakUi.card),
            ) {
                // Each triple is the mode, its label and its hint. A divider is drawn before every
                // entry but the first, so three entries get two dividers.
                listOf(
                    Triple(YakAppsMode.All, R.string.yak_apps_all, R.string.yak_apps_all_hint),
                    Triple(YakAppsMode.Only, R.string.yak_apps_only, R.string.yak_apps_only_hint),
                    Triple(YakAppsMode.Except, R.string.yak_apps_except, R.string.yak_apps_except_hint),
                ).forEachIndexed { i, (m, label, hint) ->
                    if (i > 0) {
                        // The 52dp inset equals 16dp row padding plus the 24dp radio plus the 12dp
                        // spacer, so the divider starts under the label text.
                        Box(
                            modifier = Modifier
                                .padding(start = 52.dp)
                                .fillMaxWidth()
                                .height(1.dp)
                                .background(YakUi.line),
                        )
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The choice is saved at once and the reconnect flag is raised
                                // even when the same mode is tapped again.
                                mode = m
                                saveMode(m)
                                reconnectPending = true
                            }
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The radio's own click repeats the row action, so tapping either one
                        // gives the same result.
                        RadioButton(
                            selected = mode == m,
                            onClick = {
                                mode = m
                                saveMode(m)
                                reconnectPending = true
                            },
                            modifier = Modifier.size(24.dp),
                            colors = RadioButtonDefaults.colors(
                                selectedColor = YakUi.accent,
                                unselectedColor = YakUi.muted,
                            ),
                        )
                        Spacer(Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                stringResource(label),
                                color = YakUi.text,
                                style = MaterialTheme.typography.bodyLarge,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                stringResource(hint),
                                color = YakUi.muted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }

                // Подсказка переподключиться — только пока сервис запущен.
                if (reconnectPending && isRunning) {
                    // The flag stays set after the service stops, so the hint comes back if the
                    // service is running again while this page stays shown.
                    Text(
                        stringResource(R.string.yak_apps_reconnect),
                        modifier = Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 14.dp),
                        color = YakUi.accent,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        // readMode ignores the app set while per-app proxy is off, so the search box and app list
        // are shown only for Only and Except.
        if (mode != YakAppsMode.All) {
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth().yakDpad(),
                    singleLine = true,
                    placeholder = { searchPlaceholder() },
                    leadingIcon = { searchIcon() },
                )
            }
            item {
                // The whole row and the switch both toggle showSystem, which changes the filter
                // keys of the remembered list.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { showSystem = !showSystem }
                        .padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.yak_apps_system),
                        modifier = Modifier.weight(1f),
                        color = YakUi.text,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Switch(
                        checked = showSystem,
                        onCheckedChange = { showSystem = it },
                        colors = yakSwitchColors(),
                    )
                }
            }

            // Until loading finishes only the loading item is shown, and the count and rows appear
            // once apps is non-null.
            if (apps == null) {
                item { YakAppsLoading() }
            } else {
                item {
                    // The count is the size of the stored set, so it includes chosen apps that the
                    // filter hides or that are not in the loaded list.
                    Text(
                        stringResource(R.string.yak_apps_count, selected.size),
                        modifier = Modifier.padding(start = 4.dp),
                        color = YakUi.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Rows are keyed by package name, so each row keeps its identity when selection or
                // search reorders the list.
                val rowContent = YakAppItemContent(list, selectedState, reconnectState, context)
                items(list.size, key = { list[it].pkg }) { rowContent(this, it) }
            }
        }
    }
}

/**
 * Shared switch colors from the app palette, visible outside this file within the module.
 */
@Composable
internal fun yakSwitchColors(): SwitchColors = SwitchDefaults.colors(
    checkedThumbColor = YakUi.onAccent,
    checkedTrackColor = YakUi.accent,
    uncheckedThumbColor = YakUi.muted,
    uncheckedTrackColor = YakUi.tile,
    uncheckedBorderColor = YakUi.line,
)
