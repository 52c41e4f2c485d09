package com.example.phonepresentation

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.example.data.source.local.AchievementId
import com.example.data.source.local.LocalStorageSource
import com.example.data.source.local.ViewingSessionRecord
import com.example.domain.model.DeviceType
import com.example.domain.model.ResultModel
import com.example.domain.repository.ApiRepository
import com.example.domain.repository.LocalStorageRepository
import com.example.domain.usecase.AddMovieToYouWatchUseCase
import com.example.domain.usecase.GetDeviceTypeUseCase
import com.example.domain.usecase.LoginUserUseCase
import com.example.testing.AppRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * The phone screens reached from the main screen's profile tab, as MainActivity shows them on a
 * phone, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneScreensTest {
    @get:Rule val app = AppRule(DeviceType.PHONE)
    private val c get() = app.compose
    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    private fun waitForText(text: String, timeoutMs: Long = 10_000) =
        c.waitUntil(timeoutMs) { c.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** A user on the stand-in, logged in through the app's use case; returns its id. */
    private fun login(name: String = "viewer", password: String = "secret"): Long {
        val id = app.backend.createUser(name, password)
        runBlocking { koin<LoginUserUseCase>()(name, password).first { it.status != ResultModel.Status.LOADING } }
        return id
    }

    /** Switches to the profile tab and opens its entry [label]. */
    private fun openFromProfile(label: String) {
        waitForText("Профиль")
        c.onNode(hasText("Профиль") and hasClickAction()).performClick()
        c.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Профиль") and !hasClickAction()))
            .performScrollToNode(hasText(label))
        c.onNode(hasText(label) and hasClickAction()).performClick()
        c.waitForIdle()
    }

    private fun field(label: String) = c.onNode(hasSetTextAction() and hasText(label, substring = true))

    @Test
    fun loginRefusesWrongPasswordThenLogsIn() {
        app.backend.createUser("anna", "right")
        openFromProfile("Войти")
        field("Никнейм").performTextInput("anna")
        field("Пароль").performTextInput("wrong")
        c.onAllNodesWithText("Войти").onLast().performClick()
        waitForText("Неверный пароль")
        field("Пароль").performTextClearance()
        field("Пароль").performTextInput("right")
        c.onAllNodesWithText("Войти").onLast().performClick()
        waitForText("anna")
    }

    @Test
    fun registerRefusesEmptyField() {
        openFromProfile("Зарегистрироваться")
        waitForText("Зарегистрируйтесь")
        field("Никнейм").performTextInput("newbie")
        field("Пароль").performTextInput("pw")
        c.onAllNodesWithText("Зарегистрироваться").onLast().performClick()
        waitForText("Заполните все поля")
    }

    @Test
    fun settingsGridColumnsPersist() {
        openFromProfile("Настройки")
        c.onNode(hasText("3") and hasClickAction()).performClick()
        c.onNode(hasText("3") and isSelected()).assertExists()
        assertEquals(3, koin<LocalStorageRepository>().getGridColumns())
    }

    @Test
    fun settingsSwitchesToTvUi() {
        openFromProfile("Настройки")
        c.onNodeWithText("Переключить на ТВ-интерфейс").performClick()
        assertEquals(DeviceType.TV, koin<GetDeviceTypeUseCase>()())
        assertEquals("Перезайдите в приложение", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun settingsLogsOut() {
        login()
        openFromProfile("Настройки")
        waitForText("Вы вошли в аккаунт")
        c.onNodeWithText("Выйти из аккаунта").performClick()
        waitForText("Вы не вошли в аккаунт")
    }

    @Test
    fun youWatchListsSwipesAndClears() {
        login()
        val add = koin<AddMovieToYouWatchUseCase>()
        runBlocking { listOf("101", "102", "103").forEach { add(it).first { r -> r.status != ResultModel.Status.LOADING } } }
        openFromProfile("История просмотров")
        waitForText("(3)")
        c.onNodeWithText("Северный ветер").performTouchInput { swipeLeft() }
        waitForText("(2)")
        c.onAllNodesWithText("Очистить").onLast().performClick()
        waitForText("Очистить историю?")
        c.onAllNodesWithText("Очистить").onLast().performClick()
        waitForText("История пуста")
        val left = runBlocking { koin<ApiRepository>().getYouWatchMoviesIdsList(true).first { it.status != ResultModel.Status.LOADING } }
        assertEquals(emptyList<String>(), left.data)
    }

    @Test
    fun statisticsShowsWatchTimeStreakAndGenres() {
        val local = koin<LocalStorageSource>()
        local.viewingHistory.addSession(
            ViewingSessionRecord(101, "Северный ветер", System.currentTimeMillis(), 5_400_000, listOf("драма"), listOf("Россия"), false)
        )
        local.achievements.incrementCompletedMovies()
        local.streak.recordActivityToday()
        openFromProfile("Моя статистика")
        waitForText("1ч 30м")
        c.onNodeWithText("1 день подряд").assertExists()
        c.onNodeWithText("1. драма").assertExists()
        c.onNodeWithText("просмотрено фильмов").assertExists()
    }

    @Test
    fun achievementsShowProgressAndUnlocked() {
        koin<LocalStorageSource>().achievements.unlock(AchievementId.CINEPHILE)
        openFromProfile("Достижения")
        waitForText("✓ Получено")
        assertEquals(1, c.onAllNodesWithText("✓ Получено").fetchSemanticsNodes().size)
        assertTrue(c.onAllNodesWithText("0/", substring = true).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun contentRequestRefusesEmptyTitle() {
        login()
        openFromProfile("Заказать фильм")
        c.onNodeWithText("Отправить").performClick()
        c.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Укажите название." }
        c.onNodeWithText("Запрос на добавление").assertExists()
    }

    @Test
    fun watchTogetherJoinsByCodeAndRefusesWrongCode() {
        login()
        val code = app.backend.createRoom(999, 104, "Хозяин")
        openFromProfile("Смотреть вместе")
        field("Код комнаты").performTextInput("ZZZZZZ")
        c.onNodeWithText("Войти").performClick()
        waitForText("Комната не найдена")
        field("Код комнаты").performTextClearance()
        field("Код комнаты").performTextInput(code)
        c.onNodeWithText("Войти").performClick()
        waitForText("В комнате (2):")
        c.onNodeWithText("Хозяин").assertExists()
    }
}
