package com.belvetec.ang

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.UpdateCheckerManager
import com.belvetec.ang.stub.StubServer
import com.belvetec.ang.ui.main.MainActivity
import com.belvetec.ang.util.DeviceIdentity
import com.belvetec.ang.util.YakNotifier
import com.belvetec.ang.util.YakPay
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith

/** A stub back end per test, the app pointed at it, and helpers to drive MainActivity. */
@RunWith(AndroidJUnit4::class)
abstract class AppTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()
    lateinit var stub: StubServer
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val hwid: String get() = DeviceIdentity.hwid(app)

    @Before
    fun startStub() {
        stub = StubServer()
        MmkvManager.encodeSettings(YakPay.KEY_BASE, stub.base)
        MmkvManager.encodeSettings(UpdateCheckerManager.KEY_MANIFEST_URL, stub.manifestUrl)
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        YakNotifier.update.value = null
    }

    @After
    fun stopStub() = stub.close()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 10_000) = compose.waitUntil(timeout) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun click(text: String) {
        waitFor(text)
        compose.onNodeWithText(text).performClick()
    }
}
