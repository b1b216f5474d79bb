package com.belvetec.ang.util

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.belvetec.ang.handler.MmkvManager
import java.util.UUID

object DeviceIdentity {
    private const val KEY_HWID = "yak_hwid"

    /** This device's id: Android's id when it has one, else a random id made once and kept. */
    @SuppressLint("HardwareIds")
    fun hwid(context: Context): String {
        MmkvManager.decodeSettingsString(KEY_HWID)?.takeIf { it.isNotBlank() }?.let { return it }
        val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString().replace("-", "").take(16)
        MmkvManager.encodeSettings(KEY_HWID, id)
        return id
    }
}
