/*
 * UI tests of the first screens against the stub back end. A device whose session the stub already
 * knows gets its trial started on launch, sometimes after an e-mail code step, and lands on a
 * server list. Each test sets up stub and YakPay state before launch(). It then drives the Compose
 * UI and polls with the base class helpers.
 */
package com.belvetec.ang

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.util.YakPay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class EmptyStateTest : AppTestBase() {

    /** A device with a session: the empty state starts the trial by itself. */
    private fun startRegistered() {
        // YakPay.device opens a device session with the stub before launch. For an unknown hwid
        // the stub makes a fresh account with no tariff, so the app starts signed in with the
        // trial still free.
        YakPay.device(hwid)
        launch()
    }

    @Test
    fun firstStartActivatesTheTrialAndListsItsServers() {
        startRegistered()
        waitFor("Germany", substring = true)
        // The server list cannot show which plan was set, so the stub account is checked for the
        // trial tariff.
        assertEquals("trial", stub.account(hwid)!!.tariff)
    }

    @Test
    fun aDeviceThatRequiresAnEmailGetsTheEmailDialogAndThenItsTrial() {
        // With this flag the stub refuses the trial with 403 email_required while the account has
        // no e-mail. That refusal is what brings up the dialog.
        stub.emailRequiredForTrial = true
        startRegistered()
        waitFor("Enter your e-mail to start the trial")
        type("E-mail", "tess@example.com")
        click("Send code")
        waitFor("Check code")
        // The typed code must be the one the stub generated for this address when Send code was
        // clicked. Any other code is refused with bad_code.
        type("Code from the e-mail", code("tess@example.com"))
        click("Check code")
        waitFor("Germany", substring = true)
        assertEquals("tess@example.com", stub.account(hwid)!!.email)
    }

    @Test
    fun syncOnStartReplacesAChangedSubscriptionUrl() {
        // The device starts with a trial link. Paying a month gives a trial account a new
        // subscription token, so the link changes. clearPending drops the stored payment id, so
        // the new link has to come from the sync on start.
        val old = YakPay.activateTrial(hwid)
        SettingsManager.importBatchConfig(old)
        val month = YakPay.loadOffer(YakPay.caller(app)).tariffs.first { it.code == "month" }
        stub.markPaid(YakPay.createPayment(YakPay.caller(app), month, 1, "card").paymentId)
        YakPay.clearPending()
        val fresh = YakPay.device(hwid).subscriptionUrl!!
        launch()
        // The list must equal exactly the fresh URL, so the old link has to be replaced rather
        // than kept beside it.
        until { MmkvManager.decodeSubscriptions().map { it.subscription.url } == listOf(fresh) }
        waitFor("Germany", substring = true)
    }

    @Test
    fun aRefusedSessionSignsOutAndShowsHome() {
        SettingsManager.importBatchConfig(YakPay.activateTrial(hwid))
        launch()
        waitFor("Germany", substring = true)
        click("Settings")
        // Settings must be open when the sessions are revoked, so the sign-out is seen bringing
        // the home screen back.
        waitFor("Per-app proxy")
        stub.revokeSessions(hwid)
        // The watch checks once a minute.
        until {
            // Each pass moves the Compose main clock just past one minute, so the periodic check
            // runs without a real wait.
            compose.mainClock.advanceTimeBy(61_000)
            ShadowToast.getTextOfLatestToast() == "You were signed out"
        }
        waitFor("Paste")
        // After the sign-out no subscription URL is left stored in YakPay.
        assertFalse(YakPay.subscriptionUrl() != null)
    }
}
