package com.belvetec.ang.util

import android.content.Context
import android.content.Intent
import android.net.Uri

object Utils {
    /** Opens [uriString] in the app that handles it; nothing happens when none does. */
    fun openUri(context: Context, uriString: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uriString)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            LogUtil.e("online.yakvpn.android", "openUri failed: $uriString", e)
        }
    }
}
