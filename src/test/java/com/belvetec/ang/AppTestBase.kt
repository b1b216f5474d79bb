package com.belvetec.ang

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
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
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.Dispatchers
import okhttp3.OkHttpClient
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** A stub back end per test, the app pointed at it, and helpers to drive MainActivity. */
@RunWith(AndroidJUnit4::class)
abstract class AppTestBase {
    // The v2 rule runs effects on a standard test dispatcher, on the main thread as in the app.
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
        // Dispatchers.Main is made once per class loader: bind it to this test's main looper.
        Dispatchers.setMain(Handler(Looper.getMainLooper()).asCoroutineDispatcher())
    }

    @After
    fun stopStub() {
        // The activity goes first, so none of its loops reaches the next test's storage.
        scenarios.forEach { it.close() }
        stub.close()
        Dispatchers.resetMain()
    }

    /** The e-mail code the stub sent to [email], once it has. */
    fun code(email: String): String {
        until { stub.lastCode(email) != null }
        return stub.lastCode(email)!!
    }

    /** An account with [email] and [password] for this device, made through YakPay. */
    fun register(email: String, password: String) {
        YakPay.sendCode(app, email, forThisAccount = false, intent = "register")
        YakPay.verifyCode(app, email, stub.lastCode(email)!!, "register", password)
    }

    private val scenarios = mutableListOf<ActivityScenario<*>>()

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<Activity> =
        ActivityScenario.launch<Activity>(intent).also { scenarios += it; settle() }

    private val yakHttp = YakPay::class.java.getDeclaredField("http").apply { isAccessible = true }.get(null) as OkHttpClient

    /** Waits until the start's own calls to the back end have ended, as they have long before a user's first tap. */
    fun settle() {
        var quiet = 0
        until { if (yakHttp.dispatcher.runningCallsCount() == 0) quiet++ else quiet = 0; quiet >= 5 }
    }

    fun frame() = compose.mainClock.advanceTimeBy(100)

    fun until(timeout: Long = 10_000, condition: () -> Boolean) = try {
        compose.waitUntil(timeout) {
            // A pause between polls leaves the two cores to the app's own threads.
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            frame()
            condition()
        }
    } catch (e: ComposeTimeoutException) {
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { println("Screen: " + texts(it)) }
        throw e
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

    fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, substring: Boolean = false) = until { shown(text, substring) }

    /** Clicks the one clickable element with [text] (in a dialog window when [inDialog]). */
    fun click(text: String, substring: Boolean = false, inDialog: Boolean = false) {
        val node = hasText(text, substring) and hasClickAction() and (if (inDialog) hasAnyAncestor(isDialog()) else !isDialog())
        until { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        // The click action itself: a tap's down and up can fall on two layouts while the screen loads.
        compose.onNode(node).performSemanticsAction(SemanticsActions.OnClick)
        frame()
    }

    /** Types [value] into the text field labelled [label], the topmost one when a dialog repeats it. */
    fun type(label: String, value: String) {
        val node = hasSetTextAction() and hasText(label)
        until { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(node).onLast().performTextReplacement(value)
    }
}
