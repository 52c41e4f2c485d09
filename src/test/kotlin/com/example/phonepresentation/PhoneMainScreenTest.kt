package com.example.phonepresentation

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.domain.model.DeviceType
import com.example.hdspintv.AppLaunchSessionStore
import com.example.testing.AppRule
import android.os.Looper
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The phone main screen as MainActivity shows it on a phone, against the backend stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class PhoneMainScreenTest {

    @get:Rule
    val app = AppRule(DeviceType.PHONE)

    private val compose get() = app.compose

    private fun waitText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun tab(label: String) = compose.onNode(hasText(label) and hasClickAction()).performClick()

    @Test
    fun tabs_switchAndComeBackToTheLastOne() {
        waitText("Понятно")
        compose.onNodeWithText("Понятно").performClick()
        tab("Каталог")
        waitText("По актёрам")
        tab("Избранное")
        waitText("Войдите в аккаунт")
        tab("Профиль")
        compose.onNodeWithText("Моя статистика").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Моя статистика").fetchSemanticsNodes().size == 1 }
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Back on the main screen, the profile tab is the one shown (its entries take touches).
        waitText("Смотреть вместе")
        compose.onNodeWithText("Достижения").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Достижения").fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun backgroundEndsTheLaunchSessionAndTheReturnSendsANewLaunch() {
        waitText("Понятно")
        val launches = app.backend.launches
        // The app holds the session of its launch, as the stand-in answered it (stored on the main thread).
        compose.waitUntil(15_000) {
            compose.waitForIdle()
            launches.size == 1 && AppLaunchSessionStore.sessionId == launches[0].params["session_id"]
        }
        val session = launches[0].params["session_id"]
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // ProcessLifecycleOwner reports the stop 700 ms after the last activity has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        compose.waitUntil(10_000) { app.backend.sessionEnds.any { it.params["session_id"] == session } }
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitUntil(10_000) { launches.size == 2 }
    }
}
