/*
 * Calls YakPay directly against the stub, with no UI. The tests cover sessions and their reuse, a
 * retry after a refused token, error codes, the session check, the offer, payment status, and
 * UpdateCheckerManager's release check. The access token stored under yak_api_access is read from
 * MMKV to tell whether a new session was taken.
 */
package com.belvetec.ang

import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.UpdateCheckerManager
import com.belvetec.ang.util.YakPay
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The account rules the jobs rest on, through YakPay against the stub back end. */
class YakPayTest : AppTestBase() {

    private fun access() = MmkvManager.decodeSettingsString("yak_api_access")

    @Test
    fun passwordLoginSavesTheSessionAndLaterCallsReuseIt() {
        register("ann@example.com", "river42stone")
        YakPay.forgetSession()
        assertFalse(YakPay.hasSession())
        YakPay.passwordLogin(app, "ann@example.com", "river42stone")
        // The token stored after login must be unchanged after the devices() call, showing that
        // the stored session was reused without logging in again.
        val token = access()
        assertTrue(YakPay.hasSession())
        assertEquals(listOf(hwid), YakPay.devices(app).map { it.hwid })
        assertEquals(token, access())
        assertEquals("ann@example.com", YakPay.profile(app).email)
    }

    @Test
    fun refusedAccessTokenIsRetriedOnceWithAFreshDeviceLogin() {
        YakPay.device(hwid)
        val token = access()
        // The stub now answers 401 for the old token and unlinks the device. The call is expected
        // to log the device in again and repeat once, as the new token and the device list show.
        stub.revokeSessions(hwid)
        assertEquals(listOf(hwid), YakPay.devices(app).map { it.hwid })
        assertNotEquals(token, access())
    }

    @Test
    fun httpErrorCarriesCodeAndDetail() {
        register("bob@example.com", "river42stone")
        try {
            // The stub's 401 with detail wrong_password must reach the caller as an HttpError
            // carrying both values.
            YakPay.passwordLogin(app, "bob@example.com", "wrong-pass1")
            fail()
        } catch (e: YakPay.HttpError) {
            assertEquals(401, e.code)
            assertEquals("wrong_password", e.detail)
        }
    }

    @Test
    fun sessionAliveIsNullWithoutSessionTrueWhileValidFalseOnceLoggedOutNullWhenUnreachable() {
        // The stub's session check answers 403 logged_out for a revoked session, which must give
        // false. Null is kept for no session or no answer.
        YakPay.forgetSession()
        assertNull(YakPay.sessionAlive(app))
        YakPay.device(hwid)
        assertEquals(true, YakPay.sessionAlive(app))
        stub.revokeSessions(hwid)
        assertEquals(false, YakPay.sessionAlive(app))
        // A fresh device session is taken before the stub is closed. The null at the end therefore
        // comes from the unreachable server and not from a missing session.
        YakPay.device(hwid)
        stub.close()
        assertNull(YakPay.sessionAlive(app))
    }

    @Test
    fun loadOfferParsesTariffsPricesDevicePacksAndProviders() {
        val who = YakPay.caller(app)
        val month = YakPay.loadOffer(who).tariffs.first { it.code == "month" }
        // The stub's prices are in kopecks: 19900, 29900 and 39900 arrive as 199, 299 and 399.
        assertEquals(mapOf(1 to 199, 2 to 299, 3 to 399), month.prices)
        assertEquals(listOf(1, 2, 3), month.deviceOptions)
        assertEquals(299, month.priceFor(2))
        // Seven devices have no price, and the expected result is the one-device price of 199.
        assertEquals(199, month.priceFor(7))
        // Paying a month makes the plan active and no longer a trial, which the stub requires
        // before it offers device packs.
        stub.markPaid(YakPay.createPayment(who, month, 1, "card").paymentId)
        val offer = YakPay.loadOffer(who)
        assertEquals(listOf("card", "sbp", "balance"), offer.providers)
        // Each pack is (added, price, total devices, stars). One added costs 9900 kopecks = 99 ₽,
        // gives 1 + 1 = 2 devices and 9900 / 200 = 49 stars. Two added cost 198 ₽ for 3 devices
        // and 99 stars.
        assertEquals(listOf(YakPay.DevicePack(1, 99, 2, 49), YakPay.DevicePack(2, 198, 3, 99)), offer.devicePacks)
        // The one linked device fills the limit of one, so the offer reports itself full.
        assertEquals(1, offer.deviceLimit)
        assertEquals(1, offer.devicesUsed)
        assertTrue(offer.devicesFull)
        assertFalse(offer.isTrial)
    }

    @Test
    fun checkStatusIsPendingUntilPaidThenRenewedOrCanceled() {
        val who = YakPay.caller(app)
        val month = YakPay.loadOffer(who).tariffs.first { it.code == "month" }
        val paid = YakPay.createPayment(who, month, 2, "sbp")
        // Creating a payment stores its id as the pending one in YakPay.
        assertEquals(paid.paymentId, YakPay.pendingPaymentId())
        assertEquals("pending", YakPay.checkStatus(who, paid.paymentId).status)
        stub.markPaid(paid.paymentId)
        val renewed = YakPay.checkStatus(who, paid.paymentId)
        // Once paid, the status reads renewed, with the bought two-device limit and a subscription
        // URL served by the stub.
        assertEquals("renewed", renewed.status)
        assertEquals(2, renewed.deviceLimit)
        assertTrue(renewed.subscriptionUrl!!.startsWith(stub.base))
        val canceled = YakPay.createPayment(who, month, 1, "card")
        stub.cancelPayment(canceled.paymentId)
        assertEquals("canceled", YakPay.checkStatus(who, canceled.paymentId).status)
    }

    @Test
    fun updateCheckReportsOnlyNewerVersionsOnTheTrustedHostAndThrowsWithoutAnswer() = runBlocking {
        fun release(code: Int, url: String) {
            stub.release = JSONObject().put("versionCode", code).put("version", "1.0.40").put("notes", "n").put("url", url)
        }
        // Only this first manifest counts as an update. The same code from another host, or a code
        // one lower, must report none.
        release(2001000781, "https://updates.example/yak.apk")
        val update = UpdateCheckerManager.checkForUpdate()
        assertTrue(update.hasUpdate)
        assertEquals("1.0.40", update.latestVersion)
        assertEquals("https://updates.example/yak.apk", update.downloadUrl)
        release(2001000781, "https://elsewhere.example/yak.apk")
        assertFalse(UpdateCheckerManager.checkForUpdate().hasUpdate)
        release(2001000780, "https://updates.example/yak.apk")
        assertFalse(UpdateCheckerManager.checkForUpdate().hasUpdate)
        // With no release the stub answers 404, and checkForUpdate must throw an IOException
        // rather than report no update.
        stub.release = null
        try {
            UpdateCheckerManager.checkForUpdate()
            fail()
        } catch (_: IOException) {
        }
    }
}
