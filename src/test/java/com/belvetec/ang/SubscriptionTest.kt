/*
 * UI tests of the Subscription tab: buying or renewing from the sheet, paying from the balance, a
 * canceled payment, unlinking a second device, and the view of a user who holds only a
 * subscription link. Payments are created in the stub and stay pending until a test marks them
 * paid or canceled. The stub keeps prices in kopecks, which the app shows in rubles.
 */
package com.belvetec.ang

import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.util.YakPay
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class SubscriptionTest : AppTestBase() {

    /**
     * Reads the month tariff through YakPay directly, so a test can create payments without the
     * UI.
     */
    private fun monthTariff() = YakPay.loadOffer(YakPay.caller(app)).tariffs.first { it.code == "month" }

    @Test
    fun renewSheetCreatesThePickedPaymentAndTheWatcherImportsTheRenewedSubscription() {
        val trial = YakPay.activateTrial(hwid)
        SettingsManager.importBatchConfig(trial)
        launch()
        click("Subscription")
        click("Buy or renew")
        // 199 ₽ is the month tariff's one-device price, 19900 kopecks in the stub. The + click
        // then raises the device count to 2.
        click("199 ₽", substring = true)
        click("+")
        click("sbp")
        click("Pay")
        until { stub.payments.isNotEmpty() }
        val payment = stub.payments.values.single()
        // The sheet's picks reach the stub unchanged: month tariff, two devices, the sbp provider,
        // and still pending.
        assertEquals(listOf("month", 2, "sbp", "pending"), listOf(payment.tariff, payment.devices, payment.provider, payment.status))
        // Paying a trial account gives it a new subscription token, so the renewed URL differs
        // from the trial link, as the last assertion checks.
        stub.markPaid(payment.id)
        val renewed = YakPay.device(hwid).subscriptionUrl!!
        until {
            // Each pass moves the Compose clock five seconds, so the app's payment polling runs
            // without a real wait.
            compose.mainClock.advanceTimeBy(5_000)
            MmkvManager.decodeSubscriptions().map { it.subscription.url } == listOf(renewed)
        }
        assertFalse(renewed == trial)
    }

    @Test
    fun aPaymentFromTheBalanceClosesTheSheet() {
        SettingsManager.importBatchConfig(YakPay.activateTrial(hwid))
        // 19900 kopecks covers the month tariff's one-device price. The stub deducts it and marks
        // the payment succeeded at once, with no pay page.
        stub.account(hwid)!!.balance = 19900
        launch()
        click("Subscription")
        click("Buy or renew")
        click("balance")
        click("Pay")
        until { stub.payments.values.singleOrNull()?.status == "succeeded" }
        until { !shown("Pay") }
    }

    @Test
    fun aCanceledPaymentShowsItsToast() {
        // The payment is created and canceled before launch. The app finds the stored pending id
        // on start, shows the toast and clears that id.
        stub.cancelPayment(YakPay.createPayment(YakPay.caller(app), monthTariff(), 1, "card").paymentId)
        launch()
        until { ShadowToast.getTextOfLatestToast() == "Payment canceled" }
        assertEquals(null, YakPay.pendingPaymentId())
    }

    @Test
    fun anUnlinkedDeviceLeavesTheDevicesCard() {
        register("dev@example.com", "river42stone")
        // A paid month for two devices makes room for the tablet. Once the account has an e-mail,
        // the stub refuses a device beyond the limit with device_limit.
        stub.markPaid(YakPay.createPayment(YakPay.caller(app), monthTariff(), 2, "card").paymentId)
        val body = JSONObject().put("email", "dev@example.com").put("password", "river42stone").put("hwid", "tablet-1")
            .put("platform", "android").put("model", "Tablet").toString().toRequestBody("application/json".toMediaType())
        // The tablet signs in by password straight over HTTP. This binds hwid tablet-1 with model
        // Tablet to the same account.
        OkHttpClient().newCall(Request.Builder().url("${stub.base}/auth/password").post(body).build()).execute().close()
        launch()
        click("Subscription")
        waitFor("Tablet")
        // The second device row is the tablet.
        compose.onAllNodes(hasText("Unlink"))[1].performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Unlink this device?")
        click("Unlink", inDialog = true)
        until { !shown("Tablet") }
        // After the unlink only this device remains on the stub account.
        assertEquals(listOf(hwid), stub.account(hwid)!!.devices.keys.toList())
        until { ShadowToast.getTextOfLatestToast() == "Device unlinked" }
    }

    @Test
    fun aLinkOnlyUserSeesTheMaskedEmailAndDeviceCountAndSignIn() {
        register("lena@example.com", "river42stone")
        SettingsManager.importBatchConfig(YakPay.activateTrial(hwid))
        launch()
        waitFor("Germany", substring = true)
        // The session is dropped after the server list shows. The tab then has only the link's
        // public data: the first letter of the e-mail, ***, the domain, and devices used over the
        // limit (1/1).
        YakPay.forgetSession()
        click("Subscription")
        waitFor("l***@example.com")
        waitFor("Devices: 1/1")
        click("Sign in")
        waitFor("Forgot password?")
    }
}
