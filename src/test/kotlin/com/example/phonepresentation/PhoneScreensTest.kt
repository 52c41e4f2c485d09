package com.example.phonepresentation

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.source.local.AchievementId
import com.example.data.source.local.LocalStorageSource
import com.example.data.source.local.ViewingSessionRecord
import com.example.data.source.remote.ApiRemoteSource
import com.example.domain.model.DeviceType
import com.example.domain.model.ResultModel
import com.example.domain.repository.ApiRepository
import com.example.domain.repository.LocalStorageRepository
import com.example.domain.usecase.AddMovieToYouWatchUseCase
import com.example.domain.usecase.GetDeviceTypeUseCase
import com.example.domain.usecase.LoginUserUseCase
import com.example.domain.usecase.SaveWatchProgressUseCase
import com.example.phonepresentation.screen.Screens
import com.example.phonepresentation.screen.content_request.encodeContentRequestPrefillForRoute
import com.example.testing.AppRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The screens behind the entries of the phone profile tab (auth, settings, you-watch, statistics,
 * achievements, content request, watch-together join), each reached from the main screen that
 * MainActivity shows on a phone, against the backend stand-in.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class PhoneScreensTest {

    /**
     * The setup block reads this to choose its seeding by the prefix of the method name.
     */
    private val name = TestName()
    private val app = AppRule(DeviceType.PHONE) { backend ->
        backend.createUser("anna", "right")
        // The content request test starts where the app left off: on a request route with a title.
        if (name.methodName.startsWith("contentRequest")) {
            // commit() writes synchronously, so the route under "route_PHONE" is stored before the
            // setup block returns.
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("main_activity", Context.MODE_PRIVATE)
                .edit().putString("route_PHONE", Screens.ContentRequest.withArgs(encodeContentRequestPrefillForRoute("Дальний берег")))
                .commit()
        }
        // The settings test starts signed in, as after an earlier session.
        if (name.methodName.startsWith("settings")) login()
    }

    /**
     * TestName is the outer rule so that the method name is set before the app rule's setup block
     * reads it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(name).around(app)

    private val c get() = app.compose
    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    /**
     * Matches substrings, so "(3)" finds a count inside a longer text and "0/" finds any such
     * progress label.
     */
    private fun has(text: String) = c.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /** Waits for [what], the main looper running meanwhile (the app resumes its network calls there). */
    private fun waitFor(what: () -> Boolean) = c.waitUntil(15_000) { c.waitForIdle(); what() }
    private fun waitText(text: String) = waitFor { has(text) }
    /**
     * A text field found by its label or content as a substring; onNode fails when no node or more
     * than one node matches.
     */
    private fun field(label: String) = c.onNode(hasSetTextAction() and hasText(label, substring = true))
    /**
     * Fires the node's OnClick semantics action directly instead of a touch. Like every onNode
     * call, it needs exactly one matching node.
     */
    private fun click(node: SemanticsMatcher) = c.onNode(node).performSemanticsAction(SemanticsActions.OnClick)
    private fun click(text: String) = click(hasText(text) and hasClickAction())
    private fun back() = c.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** Logs "anna" in through the app's use case (the screens check the sign-in when they open). */
    private fun login() = runBlocking {
        // Waits for the first non-loading emission without checking whether it succeeded.
        koin<LoginUserUseCase>()("anna", "right").first { it.status != ResultModel.Status.LOADING }
    }

    /** Waits for the main screen and closes the what's-new dialog if it shows. */
    private fun onMainScreen() {
        waitFor { has("Профиль") }
        // The dialog is closed only when it is present, since not every start shows it.
        if (has("Понятно")) c.onNodeWithText("Понятно").performClick()
    }

    /** On the main screen: opens the profile tab and its entry [entry]. */
    private fun openFromProfile(entry: String) {
        onMainScreen()
        click("Профиль")
        val page = hasScrollAction() and hasAnyDescendant(hasText("Профиль"))
        // Brings the entry into view on the scrollable page before it is clicked.
        c.onNode(page).performScrollToNode(hasText(entry) and hasClickAction())
        // Limiting the click to nodes under the page keeps the match to one node, as onNode
        // requires.
        click(hasText(entry) and hasClickAction() and hasAnyAncestor(page))
    }

    @Test
    fun loginRefusesWrongPasswordThenSignsIn() {
        openFromProfile("Войти")
        // The login form is ready once exactly two text fields exist.
        waitFor { c.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
        field("Никнейм").performTextInput("anna")
        field("Пароль").performTextInput("wrong")
        click("Войти")
        waitText("Неверный пароль")
        field("Пароль").performTextClearance()
        field("Пароль").performTextInput("right")
        click("Войти")
        // Back on the main screen, whose profile tab greets the user.
        waitText("Главная")
        click("Профиль")
        waitText("anna")
        assertEquals("anna", koin<LocalStorageRepository>().getCurrentUserName())
    }

    @Test
    fun registerRefusesEmptyField() {
        openFromProfile("Зарегистрироваться")
        waitText("Зарегистрируйтесь")
        field("Никнейм").performTextInput("newbie")
        field("Пароль").performTextInput("pw")
        click("Зарегистрироваться")
        // With only the nickname and password typed, the submit is refused with this message and
        // the main screen never shows.
        waitText("Заполните все поля")
        assertFalse(has("Главная"))
    }

    @Test
    fun settingsKeepGridColumnsSwitchToTvAndLogOut() {
        // Requiring the content description and a click action as well as the text selects the tab
        // control.
        val favourites = hasText("Избранное") and hasClickAction() and hasContentDescription("Избранное")
        // Signed in, the favourites tab offers its search.
        onMainScreen()
        click(favourites)
        waitText("Поиск по избранному")
        openFromProfile("Настройки")
        waitText("Вы вошли в аккаунт")
        click("3")
        back()
        openFromProfile("Настройки")
        // After reopening, the chosen column count shows as selected and is stored as 3.
        waitFor { c.onAllNodes(hasText("3") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(3, koin<LocalStorageRepository>().getGridColumns())
        click("Переключить на ТВ-интерфейс")
        // The switch sets the stored device type to TV at once and asks by toast for a restart.
        assertEquals(DeviceType.TV, koin<GetDeviceTypeUseCase>()())
        assertEquals("Перезайдите в приложение", ShadowToast.getTextOfLatestToast())
        // The reopened screen checks the sign-in anew before it offers log out.
        waitText("Вы вошли в аккаунт")
        click("Выйти из аккаунта")
        waitText("Вы не вошли в аккаунт")
        // Back on the main screen, the favourites tab asks the guest to log in.
        back()
        onMainScreen()
        click(favourites)
        waitText("Избранное доступно только для зарегистрированных пользователей")
    }

    @Test
    fun youWatchListsSwipesAwayAndClears() {
        login()
        val add = koin<AddMovieToYouWatchUseCase>()
        runBlocking {
            // Each add waits for its first non-loading result, so all three are added in order
            // before the screen opens.
            listOf("101", "102", "103").forEach { add(it).first { r -> r.status != ResultModel.Status.LOADING } }
            // 1 800 000 of 5 400 000 ms is one third, the value the progress bar checked below
            // must show.
            koin<SaveWatchProgressUseCase>()("8ab7b324ce1c6ed162abde89d26d9b97", 1, 1, 1_800_000, false, totalDurationMs = 5_400_000)
        }
        openFromProfile("История просмотров")
        waitText("(3)")
        // Only "Северный ветер" has progress stored: a third of it watched.
        waitFor { c.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo(1f / 3, 0f..1f))).fetchSemanticsNodes().size == 1 }
        // A left swipe removes that entry, taking the count from 3 to 2.
        c.onNodeWithText("Северный ветер").performTouchInput { swipeLeft() }
        waitText("(2)")
        click("Очистить")
        waitText("Очистить историю?")
        // With the dialog open, two nodes read exactly "Очистить"; the test confirms through the
        // last one.
        c.onAllNodesWithText("Очистить").onLast().performClick()
        waitText("История пуста")
        val left = runBlocking { koin<ApiRepository>().getYouWatchMoviesIdsList(true).first { it.status != ResultModel.Status.LOADING } }
        // Clearing reached the server: its you-watch list is now empty.
        assertEquals(emptyList<String>(), left.data)
    }

    @Test
    fun statisticsShowWatchTimeStreakAndGenres() {
        val local = koin<LocalStorageSource>()
        // One session of 5 400 000 ms, which is 90 minutes, shows as "1ч 30м", and its single
        // genre ranks first.
        local.viewingHistory.addSession(
            ViewingSessionRecord(101, "Северный ветер", System.currentTimeMillis(), 5_400_000, listOf("драма"), listOf("Россия"), false)
        )
        local.achievements.incrementCompletedMovies()
        // Activity recorded today gives the one-day streak.
        local.streak.recordActivityToday()
        openFromProfile("Моя статистика")
        waitText("1ч 30м")
        c.onNodeWithText("1 день подряд").assertExists()
        c.onNodeWithText("1. драма").assertExists()
        c.onNodeWithText("просмотрено фильмов").assertExists()
    }

    @Test
    fun achievementsShowProgressAndUnlocked() {
        // Only one achievement is unlocked, so exactly one "✓ Получено" label shows while the
        // others show progress starting with "0/".
        koin<LocalStorageSource>().achievements.unlock(AchievementId.CINEPHILE)
        openFromProfile("Достижения")
        waitText("✓ Получено")
        assertEquals(1, c.onAllNodesWithText("✓ Получено").fetchSemanticsNodes().size)
        waitText("0/")
    }

    @Test
    fun contentRequestIsSentFromItsRouteAndAnEmptyTitleRefused() {
        login()
        // MainActivity restores the saved request route over the main screen, its title filled in.
        waitText("Дальний берег")
        // Choosing the series type is what the server records as contentType "serial".
        click("Сериал")
        field("Год").performTextInput("2021")
        field("Комментарий").performTextInput("С субтитрами")
        click("Отправить")
        waitFor { ShadowToast.getTextOfLatestToast() == "Запрос отправлен" }
        // The admin listing must hold exactly this one request; single() fails on none or several.
        val sent = runBlocking { koin<ApiRemoteSource>().getContentRequestsAdmin() }.data.orEmpty().single()
        assertEquals(listOf("serial", "Дальний берег", "2021", "С субтитрами"), listOf(sent.contentType, sent.title, sent.year, sent.comment))
        // Sent, the screen goes back to the main screen's profile tab; its entry opens an empty form.
        openFromProfile("Заказать фильм")
        waitText("Запрос на добавление")
        // The form opened from the profile entry has no title, so the send is refused by toast.
        click("Отправить")
        waitFor { ShadowToast.getTextOfLatestToast() == "Укажите название." }
    }

    @Test
    fun watchTogetherJoinsByCodeAndRefusesWrongCode() {
        login()
        val code = app.backend.createRoom(app.backend.createUser("host", "pw"), 104, "Хозяин")
        openFromProfile("Смотреть вместе")
        // A code with no room behind it is refused before the real code is tried.
        field("Код комнаты").performTextInput("ZZZZZZ")
        click("Войти")
        waitText("Комната не найдена")
        field("Код комнаты").performTextClearance()
        field("Код комнаты").performTextInput(code)
        click("Войти")
        // After joining, the room lists two members: the host and this user.
        waitText("В комнате (2):")
        c.onNodeWithText("Хозяин").assertExists()
    }
}
