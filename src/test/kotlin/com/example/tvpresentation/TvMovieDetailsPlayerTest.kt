package com.example.tvpresentation

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.printToString
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.example.domain.model.DeviceType
import com.example.testing.AppRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TvMovieDetailsPlayerTest {
    @get:Rule val app = AppRule(DeviceType.TV)
    private val compose get() = app.compose

    private fun nodes(text: String): SemanticsNodeInteractionCollection = compose.onAllNodesWithText(text, substring = true)

    private fun waitFor(text: String, timeoutMs: Long = 10_000) {
        try {
            compose.waitUntil(timeoutMs) { nodes(text).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: Throwable) {
            println(compose.onRoot(useUnmergedTree = true).printToString())
            throw e
        }
    }

    private fun click(text: String) {
        waitFor(text)
        compose.onAllNodes(hasClickAction() and (hasText(text, substring = true) or hasAnyDescendant(hasText(text, substring = true))))
            .onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /** The film player: the ExoPlayer of the screen's first PlayerView. */
    private fun player(): ExoPlayer? {
        var found: ExoPlayer? = null
        fun walk(v: View) {
            if (found == null && v is PlayerView) found = v.player as? ExoPlayer
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(compose.activity.window.decorView)
        return found
    }

    private fun playerUri(): String? = player()?.currentMediaItem?.localConfiguration?.uri?.toString()

    @Test fun playAMovieFromHome() {
        click("Star Harbor: Return")
        waitFor("Трейлер")
        click("Смотреть")
        compose.waitUntil(10_000) { playerUri() != null }
        assertEquals("${app.backend.url}/media/889a049fd109a39d290b001746596984/66/film/2160p.mp4", playerUri())
    }
}
