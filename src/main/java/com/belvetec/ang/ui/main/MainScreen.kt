/*
 * Builds the main screen: a three-tab scaffold, full-screen pages chosen by a page string that
 * replace the tabs, and a sheet and dialogs layered on top. State lives in remembered holders in
 * YakMainScreen and goes down as MutableState or counters; signedIn and planTick only grow, and
 * effects keyed on them rerun on each change. Every import goes through MainViewModel.onAction,
 * which reloads the rows the home tab shows. The empty home state drives device lookup, trial and
 * refresh through suspend helpers that toggle one shared busy flag.
 */
package com.belvetec.ang.ui.main

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.dto.CheckUpdateResult
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.DeviceIdentity
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import com.belvetec.ang.util.YakNotifier
import com.belvetec.ang.util.YakPay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The main screen: the three tabs of [YakTab] and the pages and dialogs they open. */
@Composable
fun YakMainScreen(mainViewModel: MainViewModel) {
    val context = LocalContext.current
    val ui by mainViewModel.uiState.collectAsState()
    // remember keeps a single lambda instance, so children that receive it see the same reference
    // on every recomposition.
    val onAction: (MainAction) -> Unit = remember { { mainViewModel.onAction(it) } }
    // Read once while the screen stays composed and shared by the sync effect below.
    val hwid = remember { DeviceIdentity.hwid(context) }
    // Holds a YakTab ordinal; 0 is the first entry, and YakTabs indexes the entries with it.
    val tab = remember { mutableIntStateOf(0) }
    val profile = remember { mutableStateOf<YakPay.Profile?>(null) }
    val emailMode = remember { mutableStateOf<YakEmailMode?>(null) }
    // Bumped on each sign-in; the empty state retries its trial when this changes to a value above
    // zero.
    val signedIn = remember { mutableIntStateOf(0) }
    val renewOpen = remember { mutableStateOf(false) }
    // Bumped after every sign-in and payment status, and passed to the subscription tab so its
    // value changes each time.
    val planTick = remember { mutableIntStateOf(0) }
    val updateAsk = remember { mutableStateOf<CheckUpdateResult?>(null) }
    // A non-null value replaces the tabs with a full-screen page: apps, account or reset.
    var page by remember { mutableStateOf<String?>(null) }

    // These three effects are keyed on Unit, so each runs once when the screen enters composition
    // and is cancelled when it leaves.
    LaunchedEffect(Unit) { syncYakSubscription(onAction, context, profile, hwid) }
    LaunchedEffect(Unit) { watchYakSession(context, mainViewModel, tab) }
    LaunchedEffect(Unit) { checkYakUpdates(updateAsk) }
    val openRenew by YakNotifier.openRenewRequest.collectAsState()
    // The effect reruns whenever the request value changes; resetting it first means one request
    // opens the sheet once, and the rerun on false does nothing.
    LaunchedEffect(openRenew) {
        if (openRenew) {
            YakNotifier.openRenewRequest.value = false
            tab.intValue = YakTab.Subscription.ordinal
            renewOpen.value = true
        }
    }
    // rememberUpdatedState hands the watcher a State whose value is refreshed each recomposition,
    // so it always calls the latest lambda without restarting.
    val renewed = rememberUpdatedState<(YakPay.Status) -> Unit> { st ->
        st.subscriptionUrl?.let {
            // Removal runs before the import is queued; the import itself runs later on the view
            // model's scope.
            YakPay.removeOtherSubscriptions(it)
            onAction(MainAction.ImportBatchConfig(it))
        }
        // Bumped even when the status carries no URL, so every payment status changes the counter.
        planTick.intValue++
    }
    PaymentWatcherEffect(context, renewed)
    val scope = rememberCoroutineScope()
    // After a sign-in, the account's subscription (given, or asked for) replaces the others.
    val onSignedIn: (String?) -> Unit = { known ->
        signedIn.intValue++
        planTick.intValue++
        page = null
        profile.value = null
        scope.launch {
            // A known URL is used as is; otherwise it is fetched on IO, and any failure becomes
            // null so nothing is removed or imported.
            val url = known ?: runCatching { withContext(Dispatchers.IO) { yakSubscriptionUrl(context) } }.getOrNull()
            url?.let {
                YakPay.removeOtherSubscriptions(it)
                onAction(MainAction.ImportBatchConfig(it))
            }
        }
    }

    // A page replaces the tab scaffold entirely, while the tab index stays in its holder and is
    // shown again when the page closes.
    when (page) {
        "apps" -> YakAppsPage(ui.isRunning) { page = null }
        "account", "reset" -> {
            // Both page values open the same account flow; only its first step differs.
            val start = if (page == "reset") YakAuthStep.Reset else YakAuthStep.SignIn
            // The third argument opens the e-mail code dialog in login mode, and the last one
            // closes the page.
            YakAccountFlow(start, onSignedIn, { emailMode.value = YakEmailMode.Login }) { page = null }
        }
        else -> YakTabs(tab.intValue, { tab.intValue = it }) { t ->
            when (t) {
                YakTab.Home -> YakHomeTab(mainViewModel, ui, onAction, emailMode, signedIn.intValue)
                // The subscription tab's action opens the account page.
                YakTab.Subscription -> YakSubscriptionTab(ui, planTick.intValue, renewOpen) { page = "account" }
                YakTab.Settings -> YakSettingsTab(mainViewModel, profile, emailMode, { page = it }, onSignedIn)
            }
        }
    }
    // The sheet and dialogs are composed after the body, so they show over any tab or page;
    // signing in from the sheet runs the full sign-in path.
    if (renewOpen.value) YakRenewSheet({ onSignedIn(null) }) { renewOpen.value = false }
    emailMode.value?.let { mode ->
        YakEmailCodeDialog(mode, { if (it == YakEmailMode.Link) profile.value = null else onSignedIn(null) }) { emailMode.value = null }
    }
    // Shown while checkYakUpdates has set a result. Update now opens the download URL, if any, and
    // records nothing; Later stores the offered version under yak_update_asked.
    updateAsk.value?.let { upd ->
        AlertDialog(
            onDismissRequest = { updateAsk.value = null },
            icon = YakMainScreenLambdas.updateIcon,
            title = YakMainScreenLambdas.updateTitle,
            text = { Text(stringResource(R.string.yak_update_body, upd.latestVersion.orEmpty())) },
            confirmButton = {
                TextButton(onClick = {
                    updateAsk.value = null
                    upd.downloadUrl?.let { Utils.openUri(context, it) }
                }, content = YakMainScreenLambdas.updateNowButtonText)
            },
            dismissButton = {
                TextButton(onClick = {
                    MmkvManager.encodeSettings("yak_update_asked", upd.latestVersion)
                    updateAsk.value = null
                }, content = YakMainScreenLambdas.updateLaterButtonText)
            },
        )
    }
}

/**
 * Scaffold whose bottom bar lists YakTab.entries in order; the item whose ordinal equals tab is
 * selected, and the body gets that entry, so tab must be a valid ordinal.
 */
@Composable
private fun YakTabs(
    tab: Int,
    onTab: (Int) -> Unit,
    content: @Composable (YakTab) -> Unit,
) {
    Scaffold(
        bottomBar = {
            NavigationBar {
                YakTab.entries.forEach { t ->
                    NavigationBarItem(
                        selected = tab == t.ordinal,
                        onClick = { onTab(t.ordinal) },
                        icon = { Icon(painterResource(t.icon), contentDescription = null) },
                        label = { YakMainScreenLambdas.tabLabel(t.label) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) { content(YakTab.entries[tab]) }
    }
}

/**
 * Returns the first clip item as text, or null when there is no clipboard service, no clip, no
 * items, or only blank text; coerceToText also turns URIs and intents into text.
 */
private fun clipboardText(context: Context): String? =
    context.getSystemService(ClipboardManager::class.java)?.primaryClip
        ?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString()?.takeIf { it.isNotBlank() }

/**
 * Home tab: a title row with a paste menu, then either the empty state or a lazy list of server
 * rows with an optional update banner on top.
 */
@Composable
private fun YakHomeTab(
    mainViewModel: MainViewModel,
    ui: MainUiState,
    onAction: (MainAction) -> Unit,
    emailMode: MutableState<YakEmailMode?>,
    signedIn: Int,
) {
    val context = LocalContext.current
    val update by YakNotifier.update.collectAsState()
    var menu by remember { mutableStateOf(false) }
    // Paste does nothing when clipboardText finds no text, so no import starts.
    val paste: () -> Unit = { clipboardText(context)?.let { onAction(MainAction.ImportBatchConfig(it)) } }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.app_name),
                modifier = Modifier.weight(1f),
                color = YakUi.text,
                style = MaterialTheme.typography.titleLarge.copy(fontFamily = yakHead),
            )
            Box {
                IconButton(onClick = { menu = true }, content = YakMainScreenLambdas.addSubscriptionIcon)
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(
                        text = YakMainScreenLambdas.pasteMenuText,
                        leadingIcon = YakMainScreenLambdas.pasteMenuIcon,
                        onClick = { menu = false; paste() },
                    )
                }
            }
        }
        // With no rows the empty state is shown and the function returns here, so the list is
        // never built over zero rows.
        if (ui.rows.isEmpty()) {
            YakEmptyState(onAction, emailMode, signedIn, ui.importing, paste)
            return
        }
        val rows = ui.rows
        // Keys are the row guids, so Compose keeps item state when rows move; the key lambda below
        // asserts non-null, so a null key throws.
        val keyOf = YakHomeTabItemKey({ (it as ServerRowUiModel).guid }, rows)
        // Picking a row goes through the view model, which stores the selection and updates
        // selectedGuid.
        val pickServer: (ServerRowUiModel) -> Unit = { YakHomeTabPickRow(mainViewModel::pickServer, it)() }
        val serverItem = YakHomeServerItem(rows, ui, ui.selectedGuid, pickServer)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The banner item shows only while YakNotifier.update holds a value; it has no key,
            // and row indices into rows are unaffected by it.
            if (update != null) item(content = YakMainScreenLambdas.updateBannerItem)
            // A row flagged as separator draws the section header instead of a server item.
            items(rows.size, key = { keyOf(it)!! }, contentType = YakHomeTabItemContentType(YakServerRowsContentType, rows)) { i ->
                if (rows[i].separator) YakMainScreenLambdas.bypassSectionHeader(this) else serverItem(this, i)
            }
        }
    }
}

/**
 * Shown when there are no rows: it looks up the device state once on entry, offers a trial when
 * the state allows one, and offers refresh and paste, with a retry after an error message.
 */
@Composable
private fun YakEmptyState(
    onAction: (MainAction) -> Unit,
    emailMode: MutableState<YakEmailMode?>,
    signedIn: Int,
    importing: Boolean,
    paste: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val hwid = remember { DeviceIdentity.hwid(context) }
    // Session presence is read once at first composition; the retry button reads it again.
    val registered = remember { YakPay.hasSession() }
    val device = remember { mutableStateOf<YakPay.DeviceState?>(null) }
    val welcome = remember { mutableStateOf<YakWelcome?>(null) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<Int?>(null) }
    // The bootstrap runs once on entry, with the session state read above.
    LaunchedEffect(Unit) { yakEmptyStateBootstrap(registered, hwid, device, welcome, busy, onAction, message, emailMode) }
    // After a sign-in by e-mail (the trial's e-mail step), the trial is tried again.
    LaunchedEffect(signedIn) {
        // signedIn starts at zero, so the retry runs only after a real sign-in, and again after
        // each later one, always as registered.
        if (signedIn > 0) yakEmptyStateBootstrapRetry(true, hwid, device, welcome, busy, onAction, message, emailMode)
    }
    // Whenever busy turns true, the reset helper starts; if busy turns false first, the change of
    // key cancels it.
    LaunchedEffect(busy.value) { if (busy.value) yakEmptyStateBusyReset(busy) }
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.yak_empty_title), color = YakUi.text, style = MaterialTheme.typography.titleMedium)
        // The spinner shows during this state's own work and during any import the view model
        // runs.
        if (busy.value || importing) CircularProgressIndicator(color = YakUi.accent)
        // Clearing the message first hides it while the retry runs.
        message.value?.let {
            Text(stringResource(it), color = YakColors.bad)
            TextButton(onClick = {
                message.value = null
                scope.launch { yakEmptyStateBootstrapRetry(YakPay.hasSession(), hwid, device, welcome, busy, onAction, message, emailMode) }
            }) { Text(stringResource(R.string.yak_retry)) }
        }
        // The trial button appears only when a fetched device state reports a trial; with no state
        // yet, it is hidden.
        if (device.value?.trialAvailable == true) {
            Button(
                onClick = { scope.launch { yakEmptyStateStartTrialOnly(busy, message, hwid, device, onAction, emailMode) } },
                enabled = !busy.value,
            ) { Text(stringResource(R.string.yak_empty_trial)) }
        }
        // Refresh and trial are disabled while busy, so neither starts twice at once.
        OutlinedButton(onClick = { scope.launch { yakEmptyStateRefreshOnly(hwid, device, welcome, busy, onAction) } }, enabled = !busy.value) {
            Text(stringResource(R.string.yak_empty_refresh))
        }
        Button(onClick = paste, content = YakMainScreenLambdas.pasteButtonText)
    }
}

/** Device state, welcome state, and import of the device's subscription URL. */
internal suspend fun yakEmptyStateRefresh(
    hwid: String,
    device: MutableState<YakPay.DeviceState?>,
    welcome: MutableState<YakWelcome?>,
    busy: MutableState<Boolean>,
    onAction: (MainAction) -> Unit,
) {
    // Busy is set before the IO call and cleared in finally, so it also resets after a failure.
    yakEmptyStateSetBusy(busy, true)
    try {
        // Only the request runs on IO; the state writes after it run back on the caller's
        // dispatcher.
        val state = withContext(Dispatchers.IO) { YakPay.device(hwid) }
        device.value = state
        // emailRequired wins over a URL: a state with both gives NeedsEmail, yet the URL below is
        // still imported.
        welcome.value = when {
            state.emailRequired -> YakWelcome.NeedsEmail
            state.subscriptionUrl != null -> YakWelcome.SignedIn
            else -> YakWelcome.SignedOut
        }
        state.subscriptionUrl?.let { onAction(MainAction.ImportBatchConfig(it)) }
    } catch (e: Exception) {
        // Failures only log: device and welcome keep their old values and no message is shown.
        LogUtil.w("online.yakvpn.android", "YakPay: device state failed: ${e.message}")
    } finally {
        yakEmptyStateSetBusy(busy, false)
    }
}

/** The trial, or the e-mail dialog when the device state requires an e-mail first. */
internal suspend fun yakEmptyStateStartTrial(
    busy: MutableState<Boolean>,
    message: MutableState<Int?>,
    hwid: String,
    device: MutableState<YakPay.DeviceState?>,
    onAction: (MainAction) -> Unit,
    emailMode: MutableState<YakEmailMode?>,
) {
    // An e-mail requirement opens the dialog in trial mode before busy is set, so no spinner shows
    // and no request is made.
    if (yakEmptyStateDeviceValue(device)?.emailRequired == true) {
        emailMode.value = YakEmailMode.Trial
        return
    }
    yakEmptyStateSetBusy(busy, true)
    try {
        // activateTrial returns the subscription URL to import; any exception leaves nothing
        // imported and shows the renew error message.
        val url = withContext(Dispatchers.IO) { YakPay.activateTrial(hwid) }
        onAction(MainAction.ImportBatchConfig(url))
    } catch (e: Exception) {
        LogUtil.w("online.yakvpn.android", "YakPay: trial failed: ${e.message}")
        message.value = R.string.yak_renew_error
    } finally {
        yakEmptyStateSetBusy(busy, false)
    }
}
