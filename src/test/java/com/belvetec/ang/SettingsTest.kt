/*
 * UI tests of the account flows under Settings against the stub back end. They cover registering
 * and signing in by password, by e-mail code or by Yak ID, linking an e-mail, changing the
 * password and signing out. They also cover the profile with the device ID dialog and the manual
 * update check. Each test starts from launch() and drives the Compose screens with the base class
 * helpers. Results are checked on the stub's account or in Robolectric's toast, clipboard and
 * started-activity records.
 */
package com.belvetec.ang

import android.content.ClipboardManager
import android.content.Intent
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.util.YakPay
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SettingsTest : AppTestBase() {

    /**
     * Every account flow in this class starts from the Account entry under Settings.
     */
    private fun openAccount() {
        launch()
        click("Settings")
        click("Account")
    }

    @Test
    fun registerByCodeThenSignInByPasswordAndAWrongPasswordIsShown() {
        openAccount()
        click("Create account")
        type("E-mail", "reg@example.com")
        click("Send code")
        type("Code from the e-mail", code("reg@example.com"))
        click("Check code")
        // The password must pass the stub's rules: 8 to 64 characters, with both letters and
        // digits, and not containing the e-mail's local part.
        type("New password", "river42stone")
        click("Save password")
        waitFor("reg@example.com")
        // Dropping the session means the next Account click is made signed out, so the second half
        // signs in from scratch.
        YakPay.forgetSession()
        click("Account")
        type("E-mail", "reg@example.com")
        type("Password", "wrong-pass1")
        click("Sign in")
        // The stub refuses the wrong password with 401 wrong_password, and the app shows it as
        // this message.
        waitFor("Wrong e-mail, password or code")
        type("Password", "river42stone")
        click("Sign in")
        // A good sign-in returns to the Settings page, which is recognised by its Per-app proxy
        // row.
        waitFor("Per-app proxy")
        assertTrue(YakPay.hasSession())
        assertEquals("reg@example.com", stub.account(hwid)!!.email)
    }

    @Test
    fun forgotPasswordOpensTheResetFlowUnderItsOwnTitle() {
        openAccount()
        click("Forgot password?")
        waitFor("Send code")
        assertFalse(shown("Create account"))
    }

    @Test
    fun signInByEmailedCode() {
        openAccount()
        click("Sign in by e-mail code")
        // Send code with no address is refused because the stub wants an @ (400 bad_email). The
        // app shows the same message as for a wrong password.
        click("Send code")
        waitFor("Wrong e-mail, password or code")
        type("E-mail", "code@example.com")
        click("Send code")
        type("Code from the e-mail", code("code@example.com"))
        click("Check code")
        waitFor("code@example.com")
        assertEquals("code@example.com", stub.account(hwid)!!.email)
    }

    @Test
    fun linkAnEmailToTheAccount() {
        launch()
        click("Settings")
        click("Link e-mail")
        type("E-mail", "link@example.com")
        click("Send code")
        type("Code from the e-mail", code("link@example.com"))
        click("Check code")
        // The link is checked on the stub account, not on screen.
        until { stub.account(hwid)?.email == "link@example.com" }
    }

    @Test
    fun yakIdLoginRefusesAnUnknownIdAndImportsTheAccountsSubscription() {
        // The Yak ID comes from another device's account. The session that activateTrial opened is
        // forgotten, so this device signs in with that ID.
        val url = YakPay.activateTrial("other-device")
        val yakId = stub.account("other-device")!!.yakId
        YakPay.forgetSession()
        launch()
        click("Settings")
        click("Yak ID")
        type("Yak ID", "0000 0000 0000 0000")
        click("Sign in")
        waitFor("No account with this Yak ID")
        type("Yak ID", yakId)
        click("Sign in")
        // A successful Yak ID sign-in imports that account's subscription, leaving exactly its URL
        // in the list.
        until { MmkvManager.decodeSubscriptions().map { it.subscription.url } == listOf(url) }
        assertEquals("Signed in", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun changePasswordMapsARefusedDetailThenSaves() {
        register("pw@example.com", "river42stone")
        launch()
        click("Settings")
        click("Change password")
        type("Current password", "river42stone")
        type("New password", "short1")
        click("OK")
        // short1 is six characters, under the stub's minimum of 8. The refused detail
        // password_short is mapped to this message and the dialog stays open for a second try.
        waitFor("The password is too short")
        type("New password", "ocean77field")
        click("OK")
        until { stub.account(hwid)!!.password == "ocean77field" }
    }

    @Test
    fun signOutAfterConfirmationDropsTheSubscriptionsAndTheAccount() {
        register("out@example.com", "river42stone")
        // The old account is kept by reference. After sign-out the device must be bound to a
        // different account object, which the !== check below detects.
        val signedOut = stub.account(hwid)!!
        SettingsManager.importBatchConfig(YakPay.activateTrial(hwid))
        launch()
        click("Settings")
        waitFor("out@example.com")
        click("Sign out")
        waitFor("Sign out of this account?")
        // inDialog picks the confirm button in the dialog, since the page's own Sign out row has
        // the same text.
        click("Sign out", inDialog = true)
        until { MmkvManager.decodeSubscriptions().isEmpty() }
        until { stub.account(hwid)?.let { it !== signedOut } == true }
        // The profile shows the new account's 16-digit Yak ID in groups of four separated by
        // spaces.
        waitFor(stub.account(hwid)!!.yakId.chunked(4).joinToString(" "))
        assertFalse(shown("out@example.com"))
    }

    @Test
    fun profileAndTheHwidDialogWithCopy() {
        launch()
        click("Settings")
        val yakId = stub.account(hwid)!!.yakId
        waitFor(yakId.chunked(4).joinToString(" "))
        // A fresh stub account has a balance of 0 kopecks, shown as 0 ₽.
        waitFor("Balance: 0 ₽")
        click("Device ID")
        waitFor(hwid)
        click("Copy")
        until { app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text == hwid }
    }

    @Test
    fun manualUpdateCheckOpensANewerReleaseOrSaysThereIsNone() {
        // The first manifest's versionCode is expected to count as newer than the installed build,
        // so the release URL opens with ACTION_VIEW. The second, lower code must give the No
        // updates toast instead.
        stub.release = JSONObject().put("versionCode", 2001000790).put("version", "1.0.50").put("url", "https://updates.example/yak.apk")
        launch()
        click("Settings")
        click("Check for updates")
        // Peeking leaves the intent queued, so nextStartedActivity below reads the same intent and
        // takes it off the queue.
        until { shadowOf(app).peekNextStartedActivity()?.data?.toString() == "https://updates.example/yak.apk" }
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        stub.release = JSONObject().put("versionCode", 780).put("version", "1.0.32").put("url", "https://updates.example/yak.apk")
        click("Check for updates")
        until { ShadowToast.getTextOfLatestToast() == "No updates" }
    }
}
