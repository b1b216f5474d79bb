package com.belvetec.ang

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** The start command: MainActivity against the stub back end; saves a screenshot and prints the screen's texts. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun : AppTestBase() {
    @Test
    fun run() {
        val scenario = launch()
        waitFor("Home")
        repeat(20) { Thread.sleep(100); frame() }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("TEXT: $it") }
                node.children.forEach(::walk)
            }
            walk(root)
        }
        println("Screenshot: target/screenshot.png; stub back end was at ${stub.base}")
    }
}
