package com.example.phonepresentation

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.domain.model.DeviceType
import com.example.testing.AppRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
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
}
