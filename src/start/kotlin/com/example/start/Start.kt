package com.example.start

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.domain.model.DeviceType
import com.example.testing.AppRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): Robolectric runs App, then MainActivity as a TV device, or as a phone
 * with -Dhdspintv.device=phone, against the backend stand-in. Once the screen settles it prints the
 * texts on it and writes target/start-<device>.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private val device = if (System.getProperty("hdspintv.device") == "phone") DeviceType.PHONE else DeviceType.TV

    @get:Rule
    val app = AppRule(device)

    private fun texts(): List<String> = app.compose
        .onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    @Test
    fun start() {
        // The screen has settled when its texts stay the same for a second (at most 20 s).
        var last = emptyList<String>()
        var stableSince = System.currentTimeMillis()
        val end = stableSince + 20_000
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - stableSince < 1_000) {
            Thread.sleep(100)
            app.compose.waitForIdle()
            val now = texts()
            if (now != last) {
                last = now
                stableSince = System.currentTimeMillis()
            }
        }
        println("── Screen texts (${device.name}) ──")
        last.forEach { println(it) }

        val view = app.compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/start-${device.name.lowercase()}.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("── Screenshot: ${png.absolutePath}")
    }
}
