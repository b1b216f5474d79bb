/*
 * Renders the settings tab and the account screens that talk to YakPay. YakSettingsTab loads the
 * profile whenever it is null, builds its rows from that profile and the session, and switches on
 * one string key to open the hwid, sign-out, Yak ID or password dialog. YakAccountFlow steps
 * through sign-in, register or reset, code and new password, while YakEmailCodeDialog has a send
 * phase followed by a verify phase. Every network call in those two flows goes through
 * yakAuthCall, which owns the busy and error states and maps failures to a message resource.
 */
package com.belvetec.ang.ui.main

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.ui.AboutActivity
import com.belvetec.ang.util.DeviceIdentity
import com.belvetec.ang.util.YakPay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Settings rows built from [YakSettingsItem], the profile header and the dialogs the rows open. */
@Composable
internal fun YakSettingsTab(
    mainViewModel: MainViewModel,
    profile: MutableState<YakPay.Profile?>,
    emailMode: MutableState<YakEmailMode?>,
    openPage: (String) -> Unit,
    onSignedIn: (String?) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val checking = remember { mutableStateOf(false) }
    var dialog by remember { mutableStateOf<String?>(null) }
    // Keyed on whether the profile is null, so it runs on entry and again whenever sign-out or a
    // password change sets profile back to null. A failed load yields null through getOrNull, and
    // it does not retry until the key changes.
    LaunchedEffect(profile.value == null) {
        if (profile.value == null) profile.value = runCatching { withContext(Dispatchers.IO) { loadYakProfile(context) } }.getOrNull()
    }
    val p = profile.value
    // Rebuilt on every composition from p and YakPay.hasSession(), so rows appear and vanish as
    // the profile loads or the session changes.
    val items = buildList {
        add(YakSettingsItem(R.drawable.ic_settings_24dp, stringResource(R.string.yak_settings_account), p?.email) { openPage("account") })
        // The link-email row needs a loaded profile that has no e-mail. While p is null the row
        // stays hidden.
        if (p != null && p.email == null) {
            add(YakSettingsItem(R.drawable.ic_copy, stringResource(R.string.yak_settings_link_email)) { emailMode.value = YakEmailMode.Link })
        }
        add(YakSettingsItem(R.drawable.ic_settings_24dp, stringResource(R.string.yak_settings_per_app)) { openPage("apps") })
        // Password change is offered only when the profile has an e-mail.
        if (p?.email != null) add(YakSettingsItem(R.drawable.ic_settings_24dp, stringResource(R.string.yak_pw_change)) { dialog = "password" })
        add(YakSettingsItem(R.drawable.ic_copy, stringResource(R.string.yak_settings_telegram), p?.telegramName) {
            scope.launch { openYakTelegramLink(context) }
        })
        // Shows yakIdDisplay when it is set and falls back to the raw yakId.
        add(YakSettingsItem(R.drawable.ic_settings_24dp, stringResource(R.string.yak_id_login), p?.yakIdDisplay ?: p?.yakId) { dialog = "yakid" })
        add(YakSettingsItem(R.drawable.ic_yak_download_24dp, stringResource(R.string.yak_settings_update), if (checking.value) "…" else null) {
            // The checking flag blocks a second launch while a check runs and makes the row show …
            // as its subtitle. checkYakUpdate is handed the same state.
            if (!checking.value) {
                checking.value = true
                scope.launch { checkYakUpdate(context, checking) }
            }
        })
        add(YakSettingsItem(R.drawable.ic_settings_24dp, stringResource(R.string.yak_hwid_title)) { dialog = "hwid" })
        add(YakSettingsItem(R.drawable.ic_settings_24dp, stringResource(R.string.yak_settings_about)) {
            context.startActivity(Intent(context, AboutActivity::class.java))
        })
        if (YakPay.hasSession()) add(YakSettingsItem(R.drawable.ic_settings_24dp, stringResource(R.string.yak_settings_signout)) { dialog = "signout" })
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The profile card is added only once p has loaded.
        if (p != null) item {
            YakCard {
                p.telegramName?.let { YakLine(it) }
                p.email?.let { YakLine(it) }
                YakLine(stringResource(R.string.yak_profile_balance, p.balanceRub))
                YakLine(p.referralLink, muted = true)
            }
        }
        item {
            YakCard {
                items.forEach { item ->
                    Row(
                        Modifier.fillMaxWidth().clickable(onClick = item.onClick).padding(vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(painterResource(item.icon), contentDescription = null, modifier = Modifier.size(20.dp), tint = YakUi.muted)
                        Column(Modifier.weight(1f)) {
                            Text(item.label, color = YakUi.text)
                            item.sub?.let { Text(it, color = YakUi.muted, style = MaterialTheme.typography.bodySmall) }
                        }
                    }
                }
            }
        }
    }
    val close = { dialog = null }
    // Any other key, including null, shows no dialog. A closed branch leaves composition and drops
    // its remembered state, so a reopened dialog starts with empty fields.
    when (dialog) {
        "hwid" -> {
            // Read once each time the dialog opens.
            val hwid = remember { DeviceIdentity.hwid(context) }
            // If the clipboard service is unavailable the copy is skipped, but the dialog still
            // closes.
            AlertDialog(
                onDismissRequest = close,
                title = YakMainScreenLambdas.hwidTitle,
                text = { Text(hwid) },
                confirmButton = {
                    TextButton(onClick = {
                        context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("hwid", hwid))
                        close()
                    }, content = YakMainScreenLambdas.hwidCopyButtonText)
                },
                dismissButton = { TextButton(onClick = close, content = YakMainScreenLambdas.hwidCloseButtonText) },
            )
        }
        "signout" -> AlertDialog(
            onDismissRequest = close,
            title = YakMainScreenLambdas.signOutTitle,
            confirmButton = {
                TextButton(onClick = {
                    close()
                    scope.launch {
                        // The dialog has already closed when sign-out runs on IO. The server list
                        // reload and the profile reset follow once withContext returns, and the
                        // null profile re-triggers the load effect above.
                        withContext(Dispatchers.IO) { yakSignOut(context) }
                        mainViewModel.reloadServerList()
                        profile.value = null
                    }
                }, content = YakMainScreenLambdas.signOutButtonText)
            },
            dismissButton = { TextButton(onClick = close, content = YakMainScreenLambdas.signOutCancelButtonText) },
        )
        "yakid" -> {
            val digits = remember { mutableStateOf("") }
            val error = remember { mutableStateOf<Int?>(null) }
            val busy = remember { mutableStateOf(false) }
            YakInlineDialog(
                onDismissRequest = close,
                text = {
                    Column {
                        // Only the keyboard is numeric. The typed text is not filtered, so
                        // yakIdLogin receives exactly what was entered.
                        OutlinedTextField(
                            value = digits.value,
                            onValueChange = { digits.value = it },
                            label = YakMainScreenLambdas.yakIdLabel,
                            placeholder = YakMainScreenLambdas.yakIdPlaceholder,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            modifier = Modifier.yakDpad(),
                        )
                        // error holds a string resource id and is passed to yakIdLogin. While it
                        // is null no message shows.
                        error.value?.let { Text(stringResource(it), color = YakColors.bad) }
                    }
                },
                confirmButton = {
                    Button(onClick = {
                        busy.value = true
                        error.value = null
                        scope.launch { yakIdLogin(context, digits.value, { url -> close(); onSignedIn(url) }, error, busy) }
                    }, enabled = !busy.value, content = YakMainScreenLambdas.signInButtonText)
                },
                dismissButton = { TextButton(onClick = close, content = YakMainScreenLambdas.yakIdCancelButtonText) },
            )
        }
        "password" -> {
            // With no profile loaded a password is assumed to exist, so the old-password field is
            // shown.
            val hasPassword = p?.hasPassword ?: true
            val old = remember { mutableStateOf("") }
            val pw1 = remember { mutableStateOf("") }
            val error = remember { mutableStateOf<Int?>(null) }
            val busy = remember { mutableStateOf(false) }
            // On success, the callback given to saveYakPassword closes the dialog and nulls
            // profile, which reloads it.
            YakInlineDialog(
                onDismissRequest = close,
                icon = YakMainScreenLambdas.passwordDialogIcon,
                title = { Text(stringResource(R.string.yak_pw_change)) },
                text = {
                    Column {
                        if (hasPassword) YakField(old, R.string.yak_pw_old, password = true)
                        YakField(pw1, R.string.yak_auth_new_password, password = true)
                        error.value?.let { Text(stringResource(it), color = YakColors.bad) }
                        // Closes this dialog before opening the reset page, so the two never show
                        // together.
                        if (hasPassword) TextButton(onClick = { close(); openPage("reset") }, content = YakMainScreenLambdas.forgotOldPasswordButtonText)
                    }
                },
                confirmButton = {
                    TextButton(onClick = {
                        busy.value = true
                        error.value = null
                        scope.launch { saveYakPassword(context, old, hasPassword, pw1, error, busy) { close(); profile.value = null } }
                    }, enabled = !busy.value, content = YakMainScreenLambdas.passwordOkButtonText)
                },
                dismissButton = { TextButton(onClick = close, content = YakMainScreenLambdas.passwordCancelButtonText) },
            )
        }
    }
}

@Composable
internal fun YakField(state: MutableState<String>, label: Int, password: Boolean = false, placeholder: (@Composable () -> Unit)? = null) {
    // A one-line field that writes every edit into the caller's state. With password set, only the
    // display is masked and the state keeps the plain text. yakDpad lets D-pad up and down leave
    // the field.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(stringResource(label)) },
        placeholder = placeholder,
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        modifier = Modifier.fillMaxWidth().yakDpad(),
    )
}

/** Runs [block] off the main thread; a refused request sets [error]. */
private fun CoroutineScope.yakAuthCall(error: MutableState<Int?>, busy: MutableState<Boolean>, block: suspend () -> Unit) {
    // Both are set before launching, so the busy-disabled button cannot start a second call before
    // the coroutine begins.
    busy.value = true
    error.value = null
    launch {
        try {
            block()
        } catch (e: Exception) {
            // An HttpError with a code from 400 to 499 maps to yak_auth_bad, and anything else to
            // yak_renew_error. For example, a 401 gives the first, while a 500 or a non-HTTP
            // exception gives the second, since a null code is not in the range.
            error.value = if ((e as? YakPay.HttpError)?.code in 400..499) R.string.yak_auth_bad else R.string.yak_renew_error
        } finally {
            // Cleared after success and failure alike, which re-enables the buttons.
            busy.value = false
        }
    }
}

/** Sign in, register and reset the password by e-mailed code; the flow state is the intent the calls send. */
@Composable
internal fun YakAccountFlow(start: YakAuthStep, onSignedIn: (String?) -> Unit, openEmailLogin: () -> Unit, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // step picks the form shown. flow is the intent string sent with the code, and it stays reset
    // or register as the user moves between forms.
    var step by remember { mutableStateOf(start) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val pw1 = remember { mutableStateOf("") }
    val flow = remember { mutableStateOf(if (start == YakAuthStep.Reset) "reset" else "register") }
    val mode = remember { mutableStateOf(YakEmailMode.Login) }
    val error = remember { mutableStateOf<Int?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Shared by the Register, Reset and resend buttons. step moves to Code only if the send
    // returns without throwing, because yakAuthCall catches a failure before that line runs.
    val sendCode = {
        scope.yakAuthCall(error, busy) {
            withContext(Dispatchers.IO) { YakEmailCodeDialogSend(context, flow.value, email, mode)() }
            step = YakAuthStep.Code
        }
    }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = YakMainScreenLambdas.backIcon)
            // On the SignIn step the title reads sign-in. Other steps show forgot-password when
            // flow is reset and register otherwise; for example, the Code step reached via forgot
            // password shows yak_pw_forgot.
            Text(
                stringResource(if (step == YakAuthStep.SignIn) R.string.yak_auth_signin else if (flow.value == "reset") R.string.yak_pw_forgot else R.string.yak_auth_register),
                color = YakUi.text,
                style = MaterialTheme.typography.titleMedium.copy(fontFamily = yakHead),
            )
        }
        when (step) {
            YakAuthStep.SignIn -> {
                YakField(email, R.string.yak_auth_email, placeholder = YakMainScreenLambdas.emailPlaceholder)
                YakField(password, R.string.yak_auth_password, password = true)
                Button(onClick = {
                    scope.yakAuthCall(error, busy) {
                        withContext(Dispatchers.IO) { YakAccountFlowSignIn(context, email, password)() }
                        onSignedIn(null)
                    }
                }, enabled = !busy.value, content = YakMainScreenLambdas.signInButtonText)
                // flow is set together with step, so a later sendCode and the code check carry the
                // matching intent.
                TextButton(onClick = { flow.value = "reset"; step = YakAuthStep.Reset }, content = YakMainScreenLambdas.forgotPasswordButtonText)
                TextButton(onClick = { flow.value = "register"; step = YakAuthStep.Register }) { Text(stringResource(R.string.yak_auth_register)) }
                TextButton(onClick = openEmailLogin) { Text(stringResource(R.string.yak_email_code_title)) }
            }
            YakAuthStep.Register, YakAuthStep.Reset -> {
                YakField(email, R.string.yak_auth_email, placeholder = YakMainScreenLambdas.emailPlaceholder)
                Button(onClick = sendCode, enabled = !busy.value) { Text(stringResource(R.string.yak_auth_send_code)) }
            }
            YakAuthStep.Code -> {
                Text(email.value, color = YakUi.muted)
                YakField(code, R.string.yak_auth_code, placeholder = YakMainScreenLambdas.accountCodePlaceholder)
                Button(onClick = {
                    scope.yakAuthCall(error, busy) {
                        // Only a successful check moves to NewPassword. code and flow stay in
                        // state for the save call.
                        withContext(Dispatchers.IO) { YakAccountFlowCheckCode(email, code, flow)() }
                        step = YakAuthStep.NewPassword
                    }
                }, enabled = !busy.value) { Text(stringResource(R.string.yak_auth_check_code)) }
                TextButton(onClick = sendCode, content = YakMainScreenLambdas.resendCodeButtonText)
                // Returns to whichever e-mail form matches flow and keeps the typed e-mail.
                TextButton(onClick = {
                    step = if (flow.value == "reset") YakAuthStep.Reset else YakAuthStep.Register
                }, content = YakMainScreenLambdas.otherEmailButtonText)
            }
            YakAuthStep.NewPassword -> {
                YakField(pw1, R.string.yak_auth_new_password, password = true)
                Button(onClick = {
                    scope.yakAuthCall(error, busy) {
                        // onSignedIn(null) runs only when the save returns without throwing.
                        withContext(Dispatchers.IO) { YakAccountFlowSavePasswordRegistered(context, email, code, flow, pw1)() }
                        onSignedIn(null)
                    }
                }, enabled = !busy.value) { Text(stringResource(R.string.yak_auth_save_password)) }
            }
        }
        // Shown under whichever step is active. yakAuthCall clears it at the start of each call.
        error.value?.let { Text(stringResource(it), color = YakColors.bad) }
        TextButton(onClick = onBack, content = YakMainScreenLambdas.accountFlowCancelButtonText)
    }
}

/** The e-mail code dialog: sign in by code (also the trial's e-mail step) or link an e-mail to the account. */
@Composable
internal fun YakEmailCodeDialog(mode: YakEmailMode, onDone: (YakEmailMode) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val modeState = remember { mutableStateOf(mode) }
    // Only Trial sends trial. Login and Link both send login.
    val intent = if (mode == YakEmailMode.Trial) "trial" else "login"
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<Int?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Stays false until a send succeeds. Once true, the confirm button verifies instead of
    // sending, and the code field and resend button appear.
    var sent by remember { mutableStateOf(false) }
    val send = {
        scope.yakAuthCall(error, busy) {
            withContext(Dispatchers.IO) { YakEmailCodeDialogSend(context, intent, email, modeState)() }
            sent = true
        }
    }
    YakInlineDialog(
        onDismissRequest = onDismiss,
        icon = YakMainScreenLambdas.emailCodeDialogIcon,
        title = when (mode) {
            YakEmailMode.Trial -> YakMainScreenLambdas.trialEmailTitle
            YakEmailMode.Link -> { { Text(stringResource(R.string.yak_email_link_title)) } }
            YakEmailMode.Login -> { { Text(stringResource(R.string.yak_email_code_title)) } }
        },
        text = {
            Column {
                YakField(email, R.string.yak_auth_email, placeholder = YakMainScreenLambdas.emailPlaceholder)
                if (sent) {
                    YakField(code, R.string.yak_auth_code, placeholder = YakMainScreenLambdas.emailCodePlaceholder)
                    TextButton(onClick = send, content = YakMainScreenLambdas.resendCodeButtonText)
                }
                error.value?.let { Text(stringResource(it), color = YakColors.bad) }
            }
        },
        confirmButton = {
            Button(onClick = {
                if (!sent) send() else scope.yakAuthCall(error, busy) {
                    // Verify runs only once sent is true. On success the dialog is dismissed
                    // first, then onDone receives the mode it was opened with.
                    withContext(Dispatchers.IO) { YakEmailCodeDialogVerifyRegistered(context, intent, modeState, email, code)() }
                    onDismiss()
                    onDone(mode)
                }
            }, enabled = !busy.value) {
                // The label follows sent: send-code before the first successful send, check-code
                // after it.
                Text(stringResource(if (sent) R.string.yak_auth_check_code else R.string.yak_auth_send_code))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = YakMainScreenLambdas.emailCodeCancelButtonText) },
    )
}
