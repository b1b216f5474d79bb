/*
 * Plain unit tests, with no app or stub, of the rules behind the subscription card. They cover
 * parsing the subscription-userinfo header, turning a URL's host into ASCII for use as a key, the
 * traffic and days left, and reading a country code from a flag.
 */
package com.belvetec.ang

import com.belvetec.ang.ui.main.flagCountryCode
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.YakSubscriptionInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RulesTest {

    @Test
    fun subscriptionInfoParsesCaseInsensitiveFieldsAndRejectsHeadersWithoutThem() {
        // Field names match in any case, 200.9 is kept as 200, and the junk part is skipped. An
        // empty header, or one without any of the four fields, parses to null.
        val info = YakSubscriptionInfo.parse("Upload=100; DOWNLOAD=200.9; total=1000; expire=0; junk")!!
        assertEquals(YakSubscriptionInfo(upload = 100, download = 200, total = 1000, expire = 0), info)
        assertNull(YakSubscriptionInfo.parse(""))
        assertNull(YakSubscriptionInfo.parse("foo=1; bar=2"))
    }

    @Test
    fun subscriptionInfoIsKeyedByTheUrlWithAnAsciiHost() {
        assertEquals("https://xn--e1afmkfd.xn--p1ai/sub/a", HttpUtil.toIdnUrl("https://пример.рф/sub/a"))
        assertEquals("https://example.com/sub/a", HttpUtil.toIdnUrl("https://example.com/sub/a"))
    }

    @Test
    fun trafficLeftIsUnlimitedAtZeroTotalAndNeverNegative() {
        assertEquals(Long.MAX_VALUE, YakSubscriptionInfo(total = 0).trafficLeftBytes)
        // Traffic left is total minus upload and download: 1000 - 100 - 200 = 700. For 1000 - 900
        // - 200 = -100 the result is held at 0, and a total of 0 means no limit.
        assertEquals(700, YakSubscriptionInfo(upload = 100, download = 200, total = 1000).trafficLeftBytes)
        assertEquals(0, YakSubscriptionInfo(upload = 900, download = 200, total = 1000).trafficLeftBytes)
    }

    @Test
    fun daysLeftRoundsUpAfterTheClockSlack() {
        val now = 1_000_000_000_000L
        val day = 24 * 60 * 60 * 1000L
        assertNull(YakSubscriptionInfo(expire = 0).daysLeft(now))
        // now is in milliseconds and expire in epoch seconds, hence the division by 1000. An
        // expiry one minute ahead still gives 0 days, three minutes ahead gives 1, and one day
        // plus three minutes gives 2.
        assertEquals(0L, YakSubscriptionInfo(expire = (now + 60_000) / 1000).daysLeft(now))
        assertEquals(1L, YakSubscriptionInfo(expire = (now + 3 * 60_000) / 1000).daysLeft(now))
        assertEquals(2L, YakSubscriptionInfo(expire = (now + day + 3 * 60_000) / 1000).daysLeft(now))
    }

    @Test
    fun flagCountryCodeTakesExactlyTwoRegionalIndicators() {
        assertEquals("DE", flagCountryCode("\uD83C\uDDE9\uD83C\uDDEA"))
        assertNull(flagCountryCode("DE"))
        assertNull(flagCountryCode("\uD83C\uDDE9\uD83C\uDDEA\uD83C\uDDEB"))
        assertNull(flagCountryCode(null))
    }
}
