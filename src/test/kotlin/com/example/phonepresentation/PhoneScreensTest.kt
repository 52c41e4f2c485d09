package com.example.phonepresentation

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import com.example.phonepresentation.screen.achievements.AchievementsScreen
import com.example.phonepresentation.screen.auth.AuthScreen
import com.example.phonepresentation.screen.settings.SettingsScreen
import com.example.phonepresentation.screen.statistics.StatisticsScreen
import com.example.phonepresentation.screen.watch_together.WatchTogetherJoinScreen
import com.example.phonepresentation.screen.you_watch.YouWatchScreen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The phone screens that PhoneApp's routes show (auth, settings, you-watch, statistics,
 * achievements, watch-together join), on their real view models from Koin,
 * against the backend stand-in. Shown directly in MainActivity on a phone ([ScreenRule]) until
 * PhoneApp joins the build.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PhoneScreensTest {
    @get:Rule val screen = ScreenRule()
    private val c get() = screen.compose
    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    /** Lets the main looper and the IO threads run until [condition] holds (10 s at most). */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            shadowOf(Looper.getMainLooper()).idle()
            c.waitForIdle()
            Thread.sleep(20)
        }
    }

    private fun waitForText(text: String) =
        c.waitUntil(10_000) { c.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun field(label: String) = c.onNode(hasSetTextAction() and hasText(label, substring = true))

    /** A user on the stand-in, logged in through the app's use case. */
    private fun login(name: String = "viewer", password: String = "secret") {
        screen.backend.createUser(name, password)
        runBlocking { koin<LoginUserUseCase>()(name, password).first { it.status != ResultModel.Status.LOADING } }
    }

    @Test
    fun loginRefusesWrongPasswordThenSignsIn() {
        screen.backend.createUser("anna", "right")
        var signedIn = false
        val vm = koin<com.example.phonepresentation.screen.auth.AuthScreenViewModel>()
        screen.show { AuthScreen(initialRegister = false, onSuccessAuth = { signedIn = true }, vm = vm) }
        field("Никнейм").performTextInput("anna")
        field("Пароль").performTextInput("wrong")
        c.onNodeWithText("Войти").performClick()
        waitForText("Неверный пароль")
        field("Пароль").performTextClearance()
        field("Пароль").performTextInput("right")
        c.onNodeWithText("Войти").performClick()
        await { signedIn }
        assertEquals("anna", koin<LocalStorageRepository>().getCurrentUserName())
    }

    @Test
    fun registerRefusesEmptyField() {
        var signedIn = false
        screen.show { AuthScreen(initialRegister = true, onSuccessAuth = { signedIn = true }) }
        waitForText("Зарегистрируйтесь")
        field("Никнейм").performTextInput("newbie")
        field("Пароль").performTextInput("pw")
        c.onNodeWithText("Зарегистрироваться").performClick()
        waitForText("Заполните все поля")
        assertTrue(!signedIn)
    }

    @Test
    fun settingsGridColumnsPersist() {
        screen.show { SettingsScreen() }
        c.onNode(hasText("3") and hasClickAction()).performClick()
        c.onNode(hasText("3") and isSelected()).assertExists()
        assertEquals(3, koin<LocalStorageRepository>().getGridColumns())
    }

    @Test
    fun settingsSwitchesToTvUi() {
        screen.show { SettingsScreen() }
        c.onNodeWithText("Переключить на ТВ-интерфейс").performClick()
        assertEquals(DeviceType.TV, koin<GetDeviceTypeUseCase>()())
        assertEquals("Перезайдите в приложение", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun settingsLogsOut() {
        login()
        screen.show { SettingsScreen() }
        waitForText("Вы вошли в аккаунт")
        c.onNodeWithText("Выйти из аккаунта").performClick()
        waitForText("Вы не вошли в аккаунт")
    }

    @Test
    fun youWatchListsSwipesAwayAndClears() {
        login()
        val add = koin<AddMovieToYouWatchUseCase>()
        runBlocking { listOf("101", "102", "103").forEach { add(it).first { r -> r.status != ResultModel.Status.LOADING } } }
        screen.show { YouWatchScreen(navigateToMovieDetailsScreen = {}) }
        waitForText("(3)")
        c.onNodeWithText("Северный ветер").performTouchInput { swipeLeft() }
        waitForText("(2)")
        c.onNodeWithText("Очистить").performClick()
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
        screen.show { StatisticsScreen(onBack = {}) }
        waitForText("Моя статистика")
        waitForText("1ч 30м")
        c.onNodeWithText("1 день подряд").assertExists()
        c.onNodeWithText("1. драма").assertExists()
        c.onNodeWithText("просмотрено фильмов").assertExists()
    }

    @Test
    fun achievementsShowProgressAndUnlocked() {
        koin<LocalStorageSource>().achievements.unlock(AchievementId.CINEPHILE)
        screen.show { AchievementsScreen(onBack = {}) }
        waitForText("✓ Получено")
        assertEquals(1, c.onAllNodesWithText("✓ Получено").fetchSemanticsNodes().size)
        assertTrue(c.onAllNodesWithText("0/", substring = true).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun watchTogetherJoinsByCodeAndRefusesWrongCode() {
        login()
        val code = screen.backend.createRoom(999, 104, "Хозяин")
        screen.show { WatchTogetherJoinScreen(onNavigateToMovie = { _, _ -> }, onBack = {}) }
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
