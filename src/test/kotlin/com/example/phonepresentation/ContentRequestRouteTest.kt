package com.example.phonepresentation

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.data.source.remote.ApiRemoteSource
import com.example.domain.model.DeviceType
import com.example.domain.model.ResultModel
import com.example.domain.usecase.LoginUserUseCase
import com.example.phonepresentation.screen.Screens
import com.example.phonepresentation.screen.content_request.encodeContentRequestPrefillForRoute
import com.example.testing.AppRule
import com.example.testing.TestBackend
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * The content request route with a prefilled title, as the phone UI reopens it (MainActivity
 * restores the last route it reported), for a signed-in user.
 */
@RunWith(RobolectricTestRunner::class)
class ContentRequestRouteTest {
    private val app = AppRule(DeviceType.PHONE)
    private val restoreRoute = object : ExternalResource() {
        override fun before() {
            TestBackend.server.createUser("asker", "pw")
            runBlocking { GlobalContext.get().get<LoginUserUseCase>()("asker", "pw").first { it.status != ResultModel.Status.LOADING } }
            ApplicationProvider.getApplicationContext<android.content.Context>()
                .getSharedPreferences("main_activity", android.content.Context.MODE_PRIVATE).edit()
                .putString("route_PHONE", Screens.ContentRequest.withArgs(encodeContentRequestPrefillForRoute("Дальний берег"))).commit()
        }
    }
    @get:Rule val rules: RuleChain = RuleChain.outerRule(restoreRoute).around(app)
    private val c get() = app.compose

    @Test
    fun prefilledRequestIsSentAndAcknowledged() {
        c.waitUntil(10_000) { c.onAllNodesWithText("Дальний берег").fetchSemanticsNodes().isNotEmpty() }
        c.onNodeWithText("Сериал").performClick()
        c.onNode(hasSetTextAction() and hasText("Год", substring = true)).performTextInput("2021")
        c.onNode(hasSetTextAction() and hasText("Комментарий", substring = true)).performTextInput("С субтитрами")
        c.onNodeWithText("Отправить").performClick()
        c.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Запрос отправлен" }
        val sent = runBlocking { GlobalContext.get().get<ApiRemoteSource>().getContentRequestsAdmin() }.data.orEmpty().first()
        assertEquals(listOf("serial", "Дальний берег", "2021", "С субтитрами"), listOf(sent.contentType, sent.title, sent.year, sent.comment))
    }
}
