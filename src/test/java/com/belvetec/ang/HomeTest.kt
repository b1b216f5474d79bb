/*
 * Tests the home tab: importing a subscription URL or a raw server config pasted from the
 * clipboard, the name given to imported groups, and when the default group is hidden. The stub's
 * subscription lists Germany, Finland and Netherlands, with a Direct entry placed before the last
 * server.
 */
package com.belvetec.ang

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.util.YakGroups
import com.belvetec.ang.util.YakPay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeTest : AppTestBase() {

    private fun paste(text: String) {
        // Paste reads the system clipboard, so the text has to be there before the button is
        // clicked.
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", text))
        click("Paste")
    }

    /** A subscription of another device, with this device's own trial taken so the home list starts empty. */
    private fun otherSubscription(): String {
        // The link belongs to another device's account. Forgetting that session and marking this
        // device's trial as used keep the app from making a trial of its own. Only the pasted link
        // then fills the list.
        val url = YakPay.activateTrial("other-device")
        YakPay.forgetSession()
        stub.useTrial(hwid)
        return url
    }

    @Test
    fun pastedSubscriptionUrlListsItsServersWithTheBypassHeadingAndAPickIsStored() {
        val url = otherSubscription()
        launch()
        paste(url)
        waitFor("Netherlands")
        // Direct connection is expected as the heading drawn for the stub's Direct entry, which
        // comes just before Netherlands.
        waitFor("Direct connection")
        click("Finland", substring = true)
        // The tapped server must be stored as the selected one and belong to the group of the
        // pasted URL. That group must carry the app's name for imported subscriptions.
        val group = MmkvManager.decodeSubscriptions().single { it.subscription.url == url }
        assertEquals(YakGroups.IMPORTED_SUBSCRIPTION_NAME, group.subscription.remarks)
        val picked = MmkvManager.decodeServerConfig(MmkvManager.getSelectServer()!!)!!
        assertTrue(picked.remarks.endsWith("Finland"))
        assertEquals(group.guid, picked.subscriptionId)
    }

    @Test
    fun groupsImportedUnderTheUpstreamNameAreRenamedAtStart() {
        MmkvManager.encodeSubscription("g1", SubscriptionItem("import sub", "https://example.org/s/1"))
        MmkvManager.encodeSubscription("g2", SubscriptionItem("Mine", "https://example.org/s/2"))
        (app as AngApplication).onCreate()
        assertEquals(
            mapOf("g1" to YakGroups.IMPORTED_SUBSCRIPTION_NAME, "g2" to "Mine"),
            MmkvManager.decodeSubscriptions().associate { it.guid to it.subscription.remarks },
        )
    }

    @Test
    fun defaultGroupIsHiddenWhileEmptyAndShownWithAServer() {
        // The trial is marked used so the app adds no subscription of its own while the default
        // group is watched.
        stub.useTrial(hwid)
        val id = SettingsManager.DEFAULT_SUBSCRIPTION_ID
        MmkvManager.encodeSubscription(id, SubscriptionItem("Default"))
        // An empty default group counts as hidden. Once the pasted config lands in it nothing is
        // hidden, and after it is removed it is hidden again.
        assertEquals(listOf(id), YakGroups.hiddenIds())
        launch()
        paste("""{"remarks":"My server","outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"a.example","port":443}]}}]}""")
        waitFor("My server")
        assertEquals(emptyList<String>(), YakGroups.hiddenIds())
        SettingsManager.removeSubscriptionWithDefault(id)
        assertEquals(listOf(id), YakGroups.hiddenIds())
    }
}
