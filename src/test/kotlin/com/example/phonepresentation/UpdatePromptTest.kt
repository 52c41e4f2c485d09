package com.example.phonepresentation

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.domain.model.DeviceType
import com.example.testing.AppRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The main screen's version check: the backend's config names a newer version than the app's. */
@RunWith(AndroidJUnit4::class)
class UpdatePromptTest {
    @get:Rule
    val app = AppRule(DeviceType.PHONE) { it.latestVersion = "9.9.9" }

    @Test
    fun newerVersionInTheConfig_offersTheUpdate() {
        app.compose.waitUntil(15_000) { app.compose.onAllNodesWithText("Доступно обновление!").fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithText("Новая версия: 9.9.9").assertExists()
        // The stand-in's file is no APK signed like the app, so the download ends in the reinstall guide.
        app.compose.onNodeWithText("Загрузить и установить").performClick()
        app.compose.waitUntil(15_000) {
            app.compose.onAllNodesWithText("Требуется переустановка", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
