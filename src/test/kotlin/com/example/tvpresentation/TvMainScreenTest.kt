package com.example.tvpresentation

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.domain.model.DeviceType
import com.example.domain.usecase.AddMovieToFavoriteUseCase
import com.example.domain.usecase.AddMovieToYouWatchUseCase
import com.example.domain.usecase.CheckAndUnlockAchievementsUseCase
import com.example.domain.usecase.GetDeviceTypeUseCase
import com.example.testing.AppRule
import com.example.testing.shownPlayer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.robolectric.Shadows.shadowOf
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext

/** The TV jobs, through the screens MainActivity shows on a TV device, against the backend stand-in. */
@RunWith(AndroidJUnit4::class)
class TvMainScreenTest {
    @get:Rule val app = AppRule(DeviceType.TV)
    private val ui get() = app.compose

    // Drawer items in order: profile or login, home, search, catalog, favourites, you-watch, settings.
    private fun drawer(index: Int): SemanticsNodeInteraction = ui.onAllNodes(
        isSelectable() and hasParent(SemanticsMatcher.keyIsDefined(SemanticsProperties.SelectableGroup)),
    )[index]

    /**
     * Unlike the other files' helpers, the default is an exact match, and a timeout throws an
     * IllegalStateException naming the text without printing the tree.
     */
    private fun waitFor(text: String, substring: Boolean = false) {
        val end = System.currentTimeMillis() + 30_000
        while (ui.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "\"$text\" is not shown" }
            Thread.sleep(100)
            ui.waitForIdle()
        }
    }

    private fun field(label: String) = ui.onNode(hasSetTextAction() and hasText(label))

    private fun logIn(name: String, password: String = "secret1") {
        // Creates the user first, so each test passes a name of its own.
        app.backend.createUser(name, password)
        drawer(0).performClick()
        field("Имя").performTextInput(name)
        field("Пароль").performTextInput(password)
        ui.onNodeWithText("Войти").performClick()
        waitFor("Главная")
        // The favourites item (index 4) is enabled only for a signed-in user, as the sign-out
        // check below shows from the other side.
        ui.waitUntil(10_000) { runCatching { drawer(4).assertIsEnabled() }.isSuccess }
    }

    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    @Test
    fun logInShowsTheUserCountsAndStreakOnTheProfileAndLogOutShowsTheGuestHome() {
        logIn("tv_anna")
        runBlocking {
            // One favourite and two watched titles give the counts 1 and 2 the profile must show.
            koin<AddMovieToFavoriteUseCase>()("106").first { it.data == true }
            for (id in listOf("101", "102")) koin<AddMovieToYouWatchUseCase>()(id).first { it.data == true }
        }
        // One viewing record is what the profile's streak line is expected to count as "1 день
        // подряд".
        koin<CheckAndUnlockAchievementsUseCase>()(101, "Северный ветер", listOf("драма"), listOf("Россия"), false, 60_000, 6_720_000, 20)
        drawer(0).performClick()
        waitFor("tv_anna")
        waitFor("1 день подряд")
        // The counts: one favourite, two watched.
        ui.waitUntil(10_000) { listOf("1", "2").all { ui.onAllNodes(hasText(it), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() } }
        // "Выйти из аккаунта" sits below the fold, so the profile's first scrollable is scrolled
        // to it before the click.
        ui.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Выйти из аккаунта"))
        ui.onNodeWithText("Выйти из аккаунта").performClick()
        // Signed out: the guest's home page replaces the profile.
        waitFor("Главная")
        assertEquals(0, ui.onAllNodes(hasText("tv_anna"), useUnmergedTree = true).fetchSemanticsNodes().size)
        // Once signed out, the favourites item is disabled again.
        ui.waitUntil(10_000) { runCatching { drawer(4).assertIsNotEnabled() }.isSuccess }
    }

    @Test
    fun registerSignsTheNewUserIn() {
        drawer(0).performClick()
        ui.onNodeWithText("Регистрация").performClick()
        field("Имя").performTextInput("tv_new")
        field("Email").performTextInput("new@example.com")
        field("Пароль").performTextInput("secret1")
        // The test then expects the profile to show the new name, so registering has to sign the
        // user in.
        ui.onNodeWithText("Зарегистрироваться").performClick()
        waitFor("Главная")
        drawer(0).performClick()
        waitFor("tv_new")
    }

    @Test
    fun catalogShowsTheStandInsMoviesAndBackKeepsTheAppOpen() {
        drawer(3).performClick()
        waitFor("Star Harbor: Return")
        // The catalog's filter chips start on "Все".
        ui.onAllNodesWithText("Все")[0].assertExists()
        // The assertion runs inside onActivity, right after the back press has been dispatched on
        // the main thread.
        ui.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); assertFalse(it.isFinishing) }
    }

    @Test
    fun searchByTitleKeepsTheQueryInHistory() {
        drawer(2).performClick()
        ui.onNode(hasSetTextAction()).performTextInput("Harbor")
        waitFor("Star Harbor: Return")
        // Default matching uses the merged tree with exact text, so no card titled "Северный
        // ветер" may be left.
        ui.onAllNodes(hasText("Северный ветер")).fetchSemanticsNodes().let { assertEquals(0, it.size) }
        // Moves Robolectric's main looper 2 seconds ahead, so work the app posted with a delay of
        // up to that long runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Reads storage directly: the query must have reached the saved search history.
        ui.waitUntil(5_000) { koin<com.example.domain.repository.LocalStorageRepository>().getSearchHistory().contains("Harbor") }
    }

    @Test
    fun favouritesListAndClearAll() {
        logIn("tv_fav")
        runBlocking { koin<AddMovieToFavoriteUseCase>()("106").first { it.data == true } }
        drawer(4).performClick()
        waitFor("Deep Signal")
        ui.onNodeWithText("Очистить всё").performClick()
        // The confirmation's button, matched on its whole text so "Очистить всё" is not hit again.
        ui.onNodeWithText("Очистить", substring = false).performClick()
        ui.waitUntil(10_000) { ui.onAllNodes(hasText("Deep Signal")).fetchSemanticsNodes().isEmpty() }
    }

    private fun player(): ExoPlayer? = ui.activity.shownPlayer()

    /**
     * Goes through the dispatcher, as a back key press would.
     */
    private fun back() = ui.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun youWatchListsTheHistoryAndClearsIt() {
        logIn("tv_watch")
        // Watched in the player to 40 minutes of its 2:21, paused there.
        waitFor("Star Harbor: Return")
        // Matches the card whether the title sits on the clickable node itself or inside it, and
        // clicks the first match.
        ui.onAllNodes(hasClickAction() and (hasText("Star Harbor: Return") or hasAnyDescendant(hasText("Star Harbor: Return"))))[0]
            .performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Трейлер")
        ui.onNodeWithText("Смотреть").performClick()
        ui.waitUntil(10_000) { player()?.duration == 8_460_000L }
        // The player is driven on the UI thread; 2_400_000 ms is 40 minutes.
        ui.runOnUiThread { player()!!.run { pause(); seekTo(2_400_000) } }
        ui.onNodeWithContentDescription("Закрыть").performClick()
        waitFor("Похожее")
        // The first back closes the "Похожее" overlay, and the wait makes sure it has gone before
        // the second back leaves the details page.
        back()
        ui.waitUntil(10_000) { ui.onAllNodes(hasText("Похожее")).fetchSemanticsNodes().isEmpty() }
        back()
        drawer(5).performClick()
        waitFor("Очистить историю")
        // The card's progress bar: 40 of 141 minutes.
        ui.waitUntil(10_000) { ui.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo(2_400_000f / 8_460_000, 0f..1f))).fetchSemanticsNodes().size == 1 }
        ui.onNodeWithText("Очистить историю").performClick()
        ui.onNodeWithText("Да, очистить").performClick()
        waitFor("История просмотров пуста")
    }

    @Test
    fun settingsOpenStatisticsAchievementsAndContentRequest() {
        drawer(6).performClick()
        ui.onNodeWithText("Статистика просмотров").performClick()
        waitFor("Время за экраном")
        // Each settings page replaces the settings list, so the drawer item is pressed again
        // before each one.
        drawer(6).performClick()
        ui.onNodeWithText("Достижения").performClick()
        waitFor("Достижения")
        drawer(6).performClick()
        ui.onNodeWithText("Запросить контент").performClick()
        waitFor("Запрос", substring = true)
    }

    @Test
    fun settingsSwitchToThePhoneUi() {
        drawer(6).performClick()
        ui.onNodeWithText("Изменить тип устройства").performClick()
        // Reads the stored device type straight from the use case after the click.
        assertEquals(DeviceType.PHONE, koin<GetDeviceTypeUseCase>()())
    }
}
