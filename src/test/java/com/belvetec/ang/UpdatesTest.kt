/*
 * Tests update prompts and notification entry points: the in-app update dialog and its Later
 * choice, the background worker's update notification, and an intent extra that opens the renew
 * sheet. Release manifests are set on the stub, and WorkManager runs through its test driver.
 */
package com.belvetec.ang

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.main.MainActivity
import com.belvetec.ang.util.YakNotifier
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdatesTest : AppTestBase() {

    private fun release(version: String, code: Int) {
        stub.release = JSONObject().put("versionCode", code).put("version", version).put("url", "https://updates.example/$version.apk")
    }

    @Test
    fun theUpdateDialogAppearsOnceAndLaterKeepsThatVersionAway() {
        release("1.0.50", 2001000790)
        launch().close()
        launch()
        click("Later", inDialog = true)
        // Later stores the declined version, and that stored version keeps the dialog away on
        // later launches.
        assertEquals("1.0.50", MmkvManager.decodeSettingsString("yak_update_asked"))
        // The notifier value is cleared so the until below waits for a fresh check from this
        // launch. The five frames then give a dialog the chance to appear.
        YakNotifier.update.value = null
        launch()
        until { YakNotifier.update.value != null }
        repeat(5) { frame() }
        assertFalse(shown("Later"))
    }

    @Test
    fun theWorkerPostsTheUpdateNotificationOncePerVersion() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val notifications = shadowOf(manager)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // Each run schedules the work again, marks the one-off work's constraints as met so it can
        // run, and waits until it has finished.
        fun runWorker() {
            YakNotifier.schedule(app)
            val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("yak_inbox_now").get().single()
            driver.setAllConstraintsMet(work.id)
            until { WorkManager.getInstance(app).getWorkInfoById(work.id).get()!!.state.isFinished }
        }
        release("1.0.50", 2001000790)
        runWorker()
        assertEquals("Update available", notifications.allNotifications.single().extras.getString("android.title"))
        // After cancelAll, a run for the same version posts nothing. A run for a new version posts
        // again.
        manager.cancelAll()
        runWorker()
        assertEquals(0, notifications.allNotifications.size)
        release("1.0.51", 2001000791)
        runWorker()
        assertEquals(1, notifications.allNotifications.size)
    }

    @Test
    fun anIntentAskingToRenewOpensTheRenewSheet() {
        // The extra alone must open the renew sheet, shown by the month price and the Pay button.
        launch(Intent(app, MainActivity::class.java).putExtra(YakNotifier.EXTRA_OPEN_RENEW, true))
        waitFor("199 ₽", substring = true)
        waitFor("Pay")
    }
}
