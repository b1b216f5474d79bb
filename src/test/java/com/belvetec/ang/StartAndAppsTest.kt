/*
 * Checks that the main screen shows its three tabs. Also checks that the per-app proxy page writes
 * its mode and the chosen packages to MMKV settings and filters its list by typed text. The test
 * packages are installed through Robolectric's package manager shadow.
 */
package com.belvetec.ang

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import com.belvetec.ang.handler.MmkvManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartAndAppsTest : AppTestBase() {

    @Test
    fun mainActivityShowsTheThreeTabs() {
        launch()
        listOf("Home", "Subscription", "Settings").forEach { waitFor(it) }
    }

    @Test
    fun perAppPageStoresModeAndSelectedAppsAndSearches() {
        listOf("org.example.maps" to "Maps", "org.example.mail" to "Mail").forEach { (pkg, label) ->
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            })
        }
        launch()
        click("Settings")
        click("Per-app proxy")
        click("Only selected")
        // Packages without a launcher entry count as system apps.
        click("Show system apps")
        click("Maps")
        waitFor("Selected: 1")
        // Only selected is stored as per-app proxy on with bypass off, and the set holds just the
        // clicked package.
        assertEquals(true, MmkvManager.decodeSettingsBool("pref_per_app_proxy", false))
        assertEquals(false, MmkvManager.decodeSettingsBool("pref_bypass_apps", true))
        assertEquals(setOf("org.example.maps"), MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set"))

        compose.onNode(hasSetTextAction()).performTextInput("mai")
        // frame() lets the list recompose after typing. mai matches Mail but not Maps, so only
        // Mail may remain.
        frame()
        compose.onNodeWithText("Mail").assertIsDisplayed()
        compose.onNodeWithText("Maps").assertDoesNotExist()
    }
}
