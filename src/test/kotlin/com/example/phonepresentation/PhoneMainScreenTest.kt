package com.example.phonepresentation

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.source.remote.ApiRemoteSource
import com.example.domain.model.DeviceType
import com.example.domain.model.ResultModel
import com.example.domain.model.SeriesSnapshot
import com.example.domain.repository.LocalStorageRepository
import com.example.domain.usecase.AddMovieToFavoriteUseCase
import com.example.domain.usecase.AddMovieToYouWatchUseCase
import com.example.domain.usecase.GetChatMessagesUseCase
import com.example.domain.usecase.GetFavoritesMoviesIdsListUseCase
import com.example.domain.usecase.LoginUserUseCase
import com.example.domain.usecase.SaveWatchProgressUseCase
import com.example.domain.usecase.SendChatMessageUseCase
import com.example.testing.AppRule
import com.example.testing.TestBackend
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.koin.core.context.GlobalContext
import org.robolectric.annotation.Config

/**
 * The phone main screen as MainActivity shows it on a phone, against the backend stand-in: one
 * test per job of its five tabs. [signIn] (set per test through [seed]) signs a stand-in user in
 * through the app's own use case before the activity starts.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class PhoneMainScreenTest {

    private val app = AppRule(DeviceType.PHONE)
    private var seed: () -> Unit = {}

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                TestBackend.server
                seed()
                base.evaluate()
            }
        }
    }).around(app)

    private val compose get() = app.compose
    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    private fun <T> Flow<ResultModel<T>>.result(): ResultModel<T> =
        runBlocking { first { it.status != ResultModel.Status.LOADING } }

    private fun signIn(name: String, group: Int = 0): Long {
        val id = TestBackend.server.createUser(name, "secret1", group)
        assertEquals(ResultModel.Status.SUCCESS, koin<LoginUserUseCase>()(name, "secret1").result().status)
        return id
    }

    private fun SemanticsNodeInteractionsProvider.waitText(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Closes the What's-new dialog of a first start, then opens tab [label]. */
    private fun openTab(label: String) {
        compose.waitText("Понятно")
        compose.onNodeWithText("Понятно").performClick()
        compose.onNodeWithContentDescription(label).performClick()
        compose.waitForIdle()
    }

    @Test
    fun tabs_switchAndComeBackToTheLastOne() {
        openTab("Каталог")
        compose.waitText("По актёрам")
        compose.onNodeWithContentDescription("Избранное").performClick()
        compose.waitText("Войдите в аккаунт")
        compose.onNodeWithContentDescription("Профиль").performClick()
        compose.onNodeWithText("Моя статистика").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Моя статистика").fetchSemanticsNodes().size == 1 }
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Back on the main screen, the profile tab is the one shown (its entries take touches).
        compose.waitText("Смотреть вместе")
        compose.onNodeWithText("Достижения").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Достижения").fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun home_rowsWidgetAndQuickLookAddsAFavourite() {
        seed = {
            signIn("home_user")
            // A series in "continue watching", watched to S1E3, whose first look saw one season;
            // the stand-in's player meta has two now.
            val token = "e50c60ab75032f6b4495012a7452ef85"
            koin<AddMovieToYouWatchUseCase>()("106").result()
            koin<LocalStorageRepository>().setSeriesSnapshot(token, SeriesSnapshot(1, mapOf(1 to 8)))
            runBlocking { koin<SaveWatchProgressUseCase>()(token, 1, 3, 600_000L, true) }
        }
        compose.waitText("Понятно")
        compose.onNodeWithText("Понятно").performClick()
        compose.waitText("ФИЛЬМ")
        listOf("Продолжить просмотр", "Новинки", "Популярное", "Популярные новинки").forEach { compose.waitText(it) }
        compose.waitText("Вышли новые серии")
        compose.onAllNodesWithText("Сезон 2", substring = true).onFirst().assertExists()

        compose.onAllNodesWithText("Iron Garden").onFirst().performTouchInput { longClick() }
        compose.waitText("Смотреть")
        clickQuickLookFavourite()
        compose.waitUntil(10_000) {
            koin<GetFavoritesMoviesIdsListUseCase>()().result().data.orEmpty().contains("108")
        }
    }

    private fun clickQuickLookFavourite() {
        // The quick look's heart is the last "Избранное" node: the tab and the hero's bookmark come first.
        val nodes = compose.onAllNodesWithContentDescription("Избранное")
        nodes[nodes.fetchSemanticsNodes().size - 1].performClick()
    }

    @Test
    fun catalog_searchChipsSuggestionsCategoriesFilterAndGrid() {
        openTab("Каталог")
        val search = compose.onAllNodes(hasSetTextAction()).onFirst()
        search.performTextInput("Star")
        compose.waitText("Star Harbor: Return")
        // Search by actor: the stand-in suggests names; picking one searches by it.
        compose.onNodeWithText("По актёрам").performClick()
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextClearance()
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Emma")
        compose.waitText("Emma Cole")
        compose.onNodeWithText("Emma Cole").performClick()
        compose.waitText("Star Harbor")
        // Back to titles with an empty field: category chips and the filter sheet.
        compose.onNodeWithText("По названию").performClick()
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextClearance()
        compose.waitText("Сериалы")
        compose.onNodeWithText("Сериалы").performClick()
        compose.waitText("Deep Signal")
        compose.onNodeWithContentDescription("Фильтры").performClick()
        compose.waitText("Применить", substring = true)
        compose.onNodeWithText("Применить", substring = true).performClick()
        compose.waitText("Deep Signal")
        // The title search of at least three letters went to the history.
        assertTrue(koin<LocalStorageRepository>().getSearchHistory().any { it.contains("Star") })
    }

    @Test
    fun favourites_listSearchSortClearAllAndForYou() {
        seed = {
            signIn("fav_user")
            listOf("101", "102", "112").forEach { koin<AddMovieToFavoriteUseCase>()(it).result() }
        }
        openTab("Избранное")
        compose.waitText("Star Harbor: Return")
        compose.waitText("Рекомендуем для вас")
        compose.onNodeWithText("Сначала новые", substring = true).performClick()
        compose.waitText("Сначала старые", substring = true)
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Северный")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Star Harbor: Return").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Очистить всё").performClick()
        compose.onNodeWithText("Подтвердить").performClick()
        compose.waitUntil(10_000) { koin<GetFavoritesMoviesIdsListUseCase>()().result().data.orEmpty().isEmpty() }
    }

    @Test
    fun chat_readSendAttachAMovieAndReply() {
        seed = {
            signIn("chat_user")
            runBlocking { koin<SendChatMessageUseCase>()(99L, "Гость стенда", 4, "Привет всем") }
        }
        openTab("Чат")
        compose.waitText("Привет всем")
        // Reply to it with an attached movie found through the picker.
        compose.onAllNodesWithContentDescription("Ответить").onFirst().performClick()
        compose.waitText("Ответ: Гость стенда")
        compose.onNodeWithContentDescription("Прикрепить фильм").performClick()
        compose.onAllNodes(hasSetTextAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performTextInput("Harbor")
        compose.waitText("Star Harbor: Return")
        compose.onNodeWithText("Star Harbor: Return").performClick()
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Смотрим вместе?")
        compose.onNodeWithContentDescription("Отправить").performClick()
        compose.waitUntil(15_000) {
            runBlocking { koin<GetChatMessagesUseCase>()(0) }.any { it.message == "Смотрим вместе?" }
        }
        val sent = runBlocking { koin<GetChatMessagesUseCase>()(0) }.first { it.message == "Смотрим вместе?" }
        assertEquals(112L, sent.movieId)
        assertTrue(sent.replyToId != null)
        compose.waitText("Смотрим вместе?")
    }

    @Test
    fun profile_userStreakAdminBlockAndLogOut() {
        seed = {
            signIn("admin_user", group = 1)
            runBlocking { koin<ApiRemoteSource>().submitContentRequest(1, "movie", "Заявка стенда", "2020", null) }
        }
        openTab("Профиль")
        compose.waitText("admin_user")
        compose.waitText("Администрирование")
        compose.onNodeWithText("Неделя").performClick()
        compose.waitText("Регистрации", substring = true)
        compose.waitText("Заявка стенда", substring = true)
        compose.onNodeWithText("Добавлено").performClick()
        compose.waitUntil(10_000) {
            runBlocking { koin<ApiRemoteSource>().getContentRequestsAdmin() }.data.orEmpty().any { it.status == "done" }
        }
        compose.onNodeWithText("Выйти").performClick()
        compose.waitText("Зарегистрироваться")
    }
}
