package com.belvetec.ang.ui.main

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import com.belvetec.ang.util.YakPay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun payAndOpen(
    context: Context,
    onPaidFromBalance: () -> Unit,
    onDismiss: () -> Unit,
    showDevices: Boolean,
    chosenPack: YakPay.DevicePack?,
    chosen: YakPay.Tariff?,
    chosenDevices: Int?,
    who: MutableState<YakPay.Caller?>,
    provider: MutableState<String?>,
    payQr: MutableState<String?>,
    payError: MutableState<Boolean>,
    paying: MutableState<Boolean>,
) {
    try {
        // The payment is created on the IO dispatcher. Everything after this block, including the
        // state writes, runs back in the caller's context.
        val p = withContext(Dispatchers.IO) {
            createPaymentCall(showDevices, chosenPack, chosen, chosenDevices, who, provider)
        }
        // Yak-Yak: resolve the URL and decide how to show it.
        //   • an app on the device handles it → open it there
        //   • Android TV → show a QR
        //   • no app found → show a QR instead
        val url = p.confirmationUrl
        val isTv =
            (context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager)
                .currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        // A null URL leaves both scanner and noScannerApp unset, so the sheet closes without
        // opening anything.
        val scanner = url?.let {
            Intent(Intent.ACTION_VIEW, Uri.parse(it)).resolveActivity(context.packageManager)
        }
        // Yak-Yak: a handler whose package name contains "stub" is only a
        // placeholder and can't open the page, so it counts as no app too.
        val noScannerApp = url != null &&
            (isTv || scanner == null || scanner.packageName.contains("stub"))
        // A balance payment is checked first, so even with a URL it never opens a page.
        if (p.applied) {
            // Paid from the balance: no payment page to open.
            onPaidFromBalance()
        } else if (noScannerApp) {
            payQr.value = url
        } else if (url != null) {
            Utils.openUri(context, url)
        }
        // While the QR is shown the sheet stays open; otherwise it closes.
        if (p.applied || !noScannerApp) onDismiss()
    } catch (e: Exception) {
        // On failure the sheet stays open and payError is raised.
        LogUtil.e("online.yakvpn.android", "YakPay: create payment failed", e)
        payError.value = true
    } finally {
        // Cleared on success and on any caught exception, so the paying state can't stick.
        paying.value = false
    }
}
