package com.example.phonepresentation

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.domain.model.DeviceType
import com.example.testing.AppRule
import com.example.testing.TestBackend
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement

/** The main screen's version check: the backend's config names a newer version than the app's. */
@RunWith(AndroidJUnit4::class)
class UpdatePromptTest {
    private val app = AppRule(DeviceType.PHONE)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val server = TestBackend.server
                val latest = server.latestVersion
                server.latestVersion = "9.9.9"
                try { base.evaluate() } finally { server.latestVersion = latest }
            }
        }
    }).around(app)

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
