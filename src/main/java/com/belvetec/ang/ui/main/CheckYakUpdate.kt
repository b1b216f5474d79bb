package com.belvetec.ang.ui.main

import android.content.Context
import androidx.compose.runtime.MutableState
import com.belvetec.ang.R
import com.belvetec.ang.extension.toast
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.Utils
import com.belvetec.ang.util.YakNotifier

// Ручная проверка обновления: нет ответа → тост с ошибкой, обновление
// доступно → сбросить флаг «уже спрашивали» и открыть ссылку на
// скачивание, иначе → тост «обновлений нет».
suspend fun checkYakUpdate(context: Context, checking: MutableState<Boolean>) {
    val info = YakNotifier.checkUpdate()
    // Cleared before branching, so the indicator stops whether the check failed or not.
    checking.value = false
    if (info == null) {
        context.toast(R.string.yak_renew_error)
    } else if (info.hasUpdate) {
        MmkvManager.encodeSettings("yak_update_asked", "")
        // With no download URL, nothing opens and no message is shown.
        info.downloadUrl?.let { Utils.openUri(context, it) }
    } else {
        context.toast(R.string.yak_update_none)
    }
}
