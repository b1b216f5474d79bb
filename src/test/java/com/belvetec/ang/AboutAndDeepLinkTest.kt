package com.belvetec.ang

import android.content.Intent
import android.net.Uri
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.AboutActivity
import com.belvetec.ang.ui.UrlSchemeActivity
import com.belvetec.ang.ui.main.MainActivity
import com.belvetec.ang.util.YakPay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AboutAndDeepLinkTest : AppTestBase() {

    private fun deepLink(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse("vpnapp://import?url=" + Uri.encode(url)))
        .setClass(app, UrlSchemeActivity::class.java)

    @Test
    fun addingADeepLinkedSubscriptionListsItsServers() {
        val url = YakPay.activateTrial("other-device")
        launch(deepLink(url))
        waitFor(url)
        click("Add", inDialog = true)
        until { shadowOf(app).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
        launch(shadowOf(app).nextStartedActivity)
        waitFor("Germany", substring = true)
    }

    @Test
    fun cancelingADeepLinkImportsNothing() {
        launch(deepLink(YakPay.activateTrial("other-device")))
        click("Cancel", inDialog = true)
        frame()
        assertTrue(MmkvManager.decodeSubscriptions().isEmpty())
    }

    @Test
    fun aboutFromSettingsShowsTheLicensesDialogThatClosesWithOk() {
        launch()
        click("Settings")
        click("About")
        val about = shadowOf(app).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, about.component?.className)
        launch(about)
        click("Open source licenses")
        click("OK", inDialog = true)
        until { !shown("OK") }
    }
}
