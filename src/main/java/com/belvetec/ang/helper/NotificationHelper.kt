/*
 * Creates a notification channel once on Android 8.0 and later, where channels exist, and does
 * nothing on older releases; an existing channel with the same id is left as it is, keeping its
 * earlier name and importance.
 */
package com.belvetec.ang.helper

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.annotation.StringRes

object NotificationHelper {
    fun ensureNotificationChannel(context: Context, channelId: String, @StringRes name: Int, importance: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        if (manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(NotificationChannel(channelId, context.getString(name), importance))
        }
    }
}
