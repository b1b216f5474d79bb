package com.belvetec.ang.util

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkerParameters
import androidx.work.multiprocess.RemoteWorkManager
import com.belvetec.ang.R
import com.belvetec.ang.dto.CheckUpdateResult
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.UpdateCheckerManager
import com.belvetec.ang.helper.NotificationHelper
import com.belvetec.ang.ui.main.MainActivity
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * In-app notifications: account messages from the inbox, plan-expiry
 * reminders (3 days / 1 day / expired) computed locally from the inbox
 * expireAt each time the periodic check runs, and release update prompts.
 * Works by polling.
 */
object YakNotifier {

    private const val WORK_PERIODIC = "yak_inbox_periodic"
    private const val WORK_NOW = "yak_inbox_now"
    private const val CHANNEL_ID = "yak_messages"

    // First run never floods old messages: it seeds "since" to the current
    // newest id. A negative stored value means no seed yet.
    private const val KEY_SINCE = "yak_inbox_since"
    // "expireAt|slot" we last reminded for, so each reminder fires once.
    private const val KEY_REMINDED = "yak_reminded"
    // Latest release version we already nudged the user about, so a single
    // update prompts once (not every 6h poll).
    private const val KEY_UPDATE_NOTIFIED = "yak_update_notified"

    private const val MESSAGE_NOTIFICATION_BASE = 7800
    private const val REMINDER_NOTIFICATION_ID = 7710
    private const val UPDATE_NOTIFICATION_ID = 7720
    // Expiry far beyond any real plan => treat the account as having no expiry
    // (don't nudge renewal for a far-off date).
    private const val NO_EXPIRY_DAYS = 3650L
    const val EXTRA_OPEN_RENEW = "yak_open_renew"

    /** Set to true by [handleIntent] when a tapped notification asks to open
     *  the renew flow.
     */
    val openRenewRequest = MutableStateFlow(false)

    /** Pending release update for the main screen to prompt about. Set by
     *  [checkUpdate]; null when no downloadable update is available. */
    val update = MutableStateFlow<CheckUpdateResult?>(null)

    /** Check for a release update and surface it for the main screen prompt.
     *  null on error.
     */
    suspend fun checkUpdate(): CheckUpdateResult? {
        val result = runCatching { UpdateCheckerManager.checkForUpdate() }.getOrNull() ?: return null
        // The full result is returned even without a download URL, but only an update with a URL
        // is published to the main screen.
        update.value = result.takeIf { it.hasUpdate && it.downloadUrl != null }
        return result
    }

    private suspend fun notifyUpdate(context: Context) {
        val result = checkUpdate() ?: return
        if (!result.hasUpdate) return
        val latest = result.latestVersion ?: return
        // The version is recorded only after a successful post, so a denied permission means the
        // prompt is tried again later.
        if (MmkvManager.decodeSettingsString(KEY_UPDATE_NOTIFIED) == latest) return
        val body = context.getString(R.string.yak_update_body, latest)
        if (notify(context, UPDATE_NOTIFICATION_ID, body, openRenew = false,
                title = context.getString(R.string.yak_update_title),
                url = result.downloadUrl)
        ) {
            MmkvManager.encodeSettings(KEY_UPDATE_NOTIFIED, latest)
        }
    }

    /** Poll every 6h, and run once now so the first install doesn't have to
     *  wait a period. Idempotent via unique names (KEEP / REPLACE).
     */
    fun schedule(context: Context) {
        val wm = RemoteWorkManager.getInstance(context)
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // KEEP leaves an existing period running. REPLACE collapses repeated calls into one
        // pending immediate run.
        wm.enqueueUniquePeriodicWork(
            WORK_PERIODIC, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<Task>(6, TimeUnit.HOURS)
                .setConstraints(constraints).build()
        )
        wm.enqueueUniqueWork(
            WORK_NOW, ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<Task>().setConstraints(constraints).build()
        )
    }

    /** Call from Activity.onCreate/onNewIntent to honor a reminder tap. */
    fun handleIntent(intent: Intent?) {
        if (intent?.getBooleanExtra(EXTRA_OPEN_RENEW, false) == true) {
            // The extra is removed so the same intent, if delivered again, does not reopen the
            // renew flow.
            intent.removeExtra(EXTRA_OPEN_RENEW)
            openRenewRequest.value = true
        }
    }

    private fun check(context: Context) {
        val caller = YakPay.caller(context)
        // The default of -1 becomes null, which marks the first run.
        val since = MmkvManager.decodeSettingsLong(KEY_SINCE, -1L).takeIf { it >= 0 }
        val inbox = YakPay.inbox(caller, since)

        // The first run still falls through to the expiry check below.
        if (since == null) {
            // First run: baseline only, never notify historical messages.
            MmkvManager.encodeSettings(KEY_SINCE, inbox.lastId)
        } else if (inbox.messages.isNotEmpty()) {
            // Each message gets a notification id of 7800 plus its id modulo 1000, in the range
            // 7800..8799 for non-negative ids, clear of 7710 and 7720. Ids that differ by a
            // multiple of 1000 share a slot, so a later one replaces an earlier one (1234 and 2234
            // both post as 8034).
            inbox.messages.forEach { msg ->
                notify(context, (MESSAGE_NOTIFICATION_BASE + msg.id % 1000).toInt(), msg.text, openRenew = false)
            }
            // maxOf keeps the cursor from moving backward if the server returns ids below the
            // stored one.
            MmkvManager.encodeSettings(KEY_SINCE, maxOf(since, inbox.messages.maxOf { it.id }))
        }

        // Expiry reminders use the expireAt returned with the inbox.
        inbox.expireAt?.let { remindIfDue(context, it) }
    }

    private fun remindIfDue(context: Context, expireAt: String) {
        val expUtc = parseIso(expireAt) ?: return
        val msLeft = expUtc - System.currentTimeMillis()
        // An expiry further away than NO_EXPIRY_DAYS means no expiry: no reminder.
        if (msLeft > NO_EXPIRY_DAYS * DAY_MS) return
        // Checks run from the nearest threshold out. For example, 20h left gives "1", 30h gives
        // "3", and 4 days gives no reminder.
        val slot = when {
            msLeft <= 0 -> "0"
            msLeft <= DAY_MS -> "1"
            msLeft <= 3 * DAY_MS -> "3"
            else -> return
        }
        // The tag includes expireAt, so a renewal with a new date re-arms every slot. Only the
        // last tag is stored, so the 3, 1 and 0 slots each fire once as the date nears.
        val tag = "$expireAt|$slot"
        if (MmkvManager.decodeSettingsString(KEY_REMINDED) == tag) return

        val body = when (slot) {
            "0" -> context.getString(R.string.yak_remind_expired)
            "1" -> context.getString(R.string.yak_remind_1day)
            else -> context.getString(R.string.yak_remind_3days)
        }
        // The tag is stored only after a successful post, so a denied permission retries on the
        // next poll.
        if (notify(context, REMINDER_NOTIFICATION_ID, body, openRenew = true)) {
            MmkvManager.encodeSettings(KEY_REMINDED, tag)
        }
    }

    /** @return true if the notification was posted; false without permission or if posting failed. */
    private fun notify(
        context: Context,
        id: Int,
        text: String,
        openRenew: Boolean,
        title: String? = null,
        url: String? = null,
    ): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, no check is
        // made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        NotificationHelper.ensureNotificationChannel(
            context, CHANNEL_ID, R.string.yak_notif_channel, NotificationManager.IMPORTANCE_DEFAULT
        )

        // A URL is opened in a viewer. Otherwise open the app, honoring the renew hint.
        val intent = if (url != null) {
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        } else {
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(EXTRA_OPEN_RENEW, openRenew)
        }
        // The request code is the notification id, so different notifications keep separate
        // PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras when an id is reused.
        val pi = PendingIntent.getActivity(
            context, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_name)
            .setContentTitle(title ?: context.getString(R.string.app_name))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        return try {
            NotificationManagerCompat.from(context).notify(id, notification)
            true
        } catch (e: SecurityException) {
            false
        }
    }

    /** Parse a UTC timestamp like "2026-07-15T00:00:00Z". */
    private fun parseIso(iso: String): Long? = try {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. Only
        // the exact pattern parses, so fractional seconds or an offset give null and no reminder.
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .parse(iso)?.time
    } catch (e: Exception) {
        null
    }

    /**
     * 86,400,000 ms.
     */
    private const val DAY_MS = 24L * 60 * 60 * 1000

    class Task(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
            // The update check is best-effort and must never affect the
            // account-message/expiry path or its retry policy.
            runCatching { YakNotifier.notifyUpdate(applicationContext) }
            return@withContext try {
                check(applicationContext)
                Result.success()
            } catch (e: Exception) {
                LogUtil.w("online.yakvpn.android", "YakNotifier: check failed: ${e.message}")
                Result.retry()
            }
        }
    }
}
