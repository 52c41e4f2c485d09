package com.example.tvpresentation

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.domain.model.DeviceType
import com.example.domain.model.ResultModel
import com.example.domain.model.SeriesSnapshot
import com.example.domain.repository.LocalStorageRepository
import com.example.domain.usecase.AddMovieToFavoriteUseCase
import com.example.domain.usecase.AddMovieToYouWatchUseCase
import com.example.domain.usecase.CheckAndUnlockAchievementsUseCase
import com.example.domain.usecase.LoginUserUseCase
import com.example.domain.usecase.LogoutUserUseCase
import com.example.domain.usecase.SaveWatchProgressUseCase
import com.example.testing.AppRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext

/** The TV main screen's home rows, catalog filters, search, favourites, statistics and achievements. */
@RunWith(AndroidJUnit4::class)
class TvHomeAndCatalogTest {
    /**
     * Each test gets MainActivity launched with the TV device type already stored and landscape
     * television qualifiers set.
     */
    @get:Rule val app = AppRule(DeviceType.TV)
    private val ui get() = app.compose

    // Drawer items in order: profile or login, home, search, catalog, favourites, you-watch, settings.
    private fun drawer(index: Int): SemanticsNodeInteraction = ui.onAllNodes(
        isSelectable() and hasParent(SemanticsMatcher.keyIsDefined(SemanticsProperties.SelectableGroup)),
    )[index]

    /**
     * The unmerged tree is searched, so text inside merged cards still counts. Substring matching
     * means shown("Star Harbor") is also true while only "Star Harbor: Return" is on screen; exact
     * is for when that matters.
     */
    private fun shown(text: String) =
        ui.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits until [done], letting the UI settle in between; prints the screen if it never comes. */
    private fun until(done: () -> Boolean) {
        // The deadline is checked only after done() has failed, so a condition that turns true on
        // the last poll still passes.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            if (System.currentTimeMillis() > end) {
                // Prints the unmerged tree so the failure log shows what the screen held instead.
                println(ui.onRoot(useUnmergedTree = true).printToString())
                error("the screen never got there")
            }
            Thread.sleep(100)
            ui.waitForIdle()
        }
    }

    private fun waitFor(text: String) = until { shown(text) }

    /** Scrolls the page's list (the first scrollable) to [text], waiting until it is there. */
    private fun scrollTo(text: String) {
        val end = System.currentTimeMillis() + 20_000
        // performScrollToNode throws while no scrollable exists yet or the target isn't in it, and
        // runCatching turns that into another try. The first node with a scroll-to-node action is
        // taken as the page's list.
        while (runCatching { ui.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text, substring = true)) }.isFailure) {
            if (System.currentTimeMillis() > end) {
                println(ui.onRoot(useUnmergedTree = true).printToString())
                error("\"$text\" is not in the list")
            }
            Thread.sleep(100)
            ui.waitForIdle()
        }
    }

    /**
     * hasText without substring needs an exact match, so "Имя" and "Пароль" pick different fields.
     */
    private fun field(label: String) = ui.onNode(hasSetTextAction() and hasText(label))

    /**
     * Resolves from the Koin context the test's App started; AppRule stops it after the test, so
     * this works only inside a test.
     */
    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    private fun logIn(name: String, password: String = "secret1") {
        // As a guest, the first drawer item is the login entry.
        drawer(0).performClick()
        field("Имя").performTextInput(name)
        field("Пароль").performTextInput(password)
        ui.onNodeWithText("Войти").performClick()
        waitFor("Главная")
        // The favourites item (index 4) becomes enabled only once the signed-in state reaches the
        // drawer, so this waits for the sign-in to be complete.
        ui.waitUntil(10_000) { runCatching { drawer(4).assertIsEnabled() }.isSuccess }
    }

    @Test
    fun homeShowsHeroContinueWatchingSeriesUpdatesNewPopularAndTrending() {
        // A viewer who watched "Deep Signal" up to s2e3 when season 2 had 6 episodes (it has 8 now). The
        // home page loads its rows once; signing in through the auth screen builds a new main screen.
        app.backend.createUser("tv_home", "secret1")
        // Each first{} blocks until the flow emits the wanted result, so the next call runs on a
        // signed-in session.
        runBlocking {
            koin<LoginUserUseCase>()("tv_home", "secret1").first { it.status == ResultModel.Status.SUCCESS }
            koin<AddMovieToYouWatchUseCase>()("106").first { it.data == true }
            koin<SaveWatchProgressUseCase>()("e50c60ab75032f6b4495012a7452ef85", 2, 3, 60_000, true)
        }
        koin<LocalStorageRepository>().setSeriesSnapshot("e50c60ab75032f6b4495012a7452ef85", SeriesSnapshot(2, mapOf(1 to 8, 2 to 6)))
        // Signing out and back in through the UI builds a new main screen, whose home rows load
        // once with the data seeded above.
        koin<LogoutUserUseCase>()()
        logIn("tv_home")

        waitFor("Смотреть")
        // Rows are found in this order; each scrollTo fails on its own after 20 seconds if its row
        // never appears.
        for (row in listOf("Продолжить просмотр", "Вышли новые серии", "Новинки", "Популярное", "Популярно в мире")) scrollTo(row)
    }

    /**
     * Whole-text match, unlike shown: exact("Star Harbor") does not match "Star Harbor: Return".
     */
    private fun exact(text: String) = ui.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes()

    /** Opens the dropdown filter [index] (category, genre, KP from, KP to, year from, year to) and picks [item]. */
    private fun chip(index: Int) = ui.onAllNodes(hasClickAction() and hasAnySibling(hasText("Категория")))[index]

    private fun pick(index: Int, item: String) {
        chip(index).performSemanticsAction(SemanticsActions.OnClick)
        // The item is matched only inside a popup, so the same text elsewhere on the page is not
        // clicked instead.
        ui.onNode(hasClickAction() and hasText(item) and hasAnyAncestor(isPopup())).performSemanticsAction(SemanticsActions.OnClick)
        ui.waitForIdle()
    }

    @Test
    fun catalogFiltersByCategoryAndGenre() {
        drawer(3).performClick()
        waitFor("Star Harbor: Return")
        pick(0, "Сериалы")
        // Both parts are checked in one poll, so the test waits until the list has actually been
        // filtered again, not just until the new title appears.
        until { shown("Deep Signal") && !shown("Star Harbor: Return") }
        pick(1, "Криминальные")
        until { shown("Город в огнях") && !shown("Deep Signal") }
        // Nothing from KP 9: resetting shows every title again, and the chips show "any" again.
        pick(2, "9")
        waitFor("Ничего не найдено")
        ui.onNode(hasClickAction() and hasText("Сбросить фильтры")).performSemanticsAction(SemanticsActions.OnClick)
        // Resetting brings back the title the category filter removed.
        until { exact("Star Harbor: Return").isNotEmpty() }
        // Chips 0 to 2 are category, genre and KP from: the first two show "Все" again and KP from
        // shows "-".
        listOf("Все", "Все", "-").forEachIndexed { i, label -> chip(i).assert(hasText(label)) }
    }

    @Test
    fun searchByActorNarrowedByTheRatingFilter() {
        drawer(2).performClick()
        // Switches the search to actor mode before typing.
        ui.onNode(hasClickAction() and hasText("Актёр")).performSemanticsAction(SemanticsActions.OnClick)
        ui.onNode(hasSetTextAction()).performTextInput("Emma Cole")
        // Both titles list this actor, so both must show before the rating filter is set.
        until { exact("Star Harbor").isNotEmpty() && exact("Star Harbor: Return").isNotEmpty() }
        // Chip 2 is KP from: 8 keeps "Star Harbor" and drops "Star Harbor: Return".
        pick(2, "8")
        until { exact("Star Harbor").isNotEmpty() && exact("Star Harbor: Return").isEmpty() }
        // Nothing up to 1980: resetting clears every filter, and the chips show "-" again.
        pick(5, "1980")
        waitFor("Ничего не найдено")
        ui.onNode(hasClickAction() and hasText("Сбросить фильтры")).performSemanticsAction(SemanticsActions.OnClick)
        until { exact("Star Harbor: Return").isNotEmpty() }
        // Chips 2 and 5, KP from and year to, the two that were set, are back to "-".
        for (i in listOf(2, 5)) chip(i).assert(hasText("-"))
    }

    /** True when [a]'s card comes before [b]'s (above it, or left of it on the same row). */
    private fun before(a: String, b: String): Boolean {
        // Returns false when either card is missing, so an until around it keeps polling rather
        // than failing.
        val x = exact(a).firstOrNull()?.positionInRoot ?: return false
        val y = exact(b).firstOrNull()?.positionInRoot ?: return false
        // Rows are compared first, then columns: a at (0, 100) and b at (300, 100) share a row and
        // a is left of b, so true.
        return x.y < y.y || (x.y == y.y && x.x < y.x)
    }

    @Test
    fun favouritesFilterByTitleAndSortOldestFirst() {
        app.backend.createUser("tv_favs", "secret1")
        logIn("tv_favs")
        // Added one at a time, each awaited until the flow reports true, so the add order is
        // fixed.
        runBlocking { for (id in listOf("102", "112", "101")) koin<AddMovieToFavoriteUseCase>()(id).first { it.data == true } }
        drawer(4).performClick()
        waitFor("Северный ветер")
        // Lower-case "star" must still match both Star Harbor titles while "Северный ветер" drops
        // out.
        ui.onNode(hasSetTextAction()).performTextInput("star")
        until { !shown("Северный ветер") && before("Star Harbor: Return", "Star Harbor") }
        // Pressing the sort toggle turns its label to "Сначала старые" and reverses the two cards.
        ui.onNode(hasClickAction() and hasText("Сначала новые", substring = true)).performSemanticsAction(SemanticsActions.OnClick)
        until { shown("Сначала старые") && before("Star Harbor", "Star Harbor: Return") }
    }

    /** Records [times] night viewings of a whole film, as the player does when one ends. */
    private fun watchAFilmAtNight(times: Int) = repeat(times) {
        // 6_720_000 ms is 112 minutes, given twice as a whole film per the doc comment; three
        // calls make 336 minutes.
        koin<CheckAndUnlockAchievementsUseCase>()(101, "Северный ветер", listOf("драма"), listOf("Россия"), false, 6_720_000, 6_720_000, 1)
    }

    @Test
    fun statisticsShowWatchTimeCompletedFilmsAndGenres() {
        watchAFilmAtNight(3)
        drawer(6).performClick()
        ui.onNodeWithText("Статистика просмотров").performClick()
        // 3 × 112 minutes = 336 minutes = 5 h 36 min.
        waitFor("5ч 36м")
        waitFor("просмотрено фильмов")
        // Three whole films watched; an exact match, so a "3" inside longer text does not count.
        assertTrue(exact("3").isNotEmpty())
        waitFor("1. драма")
    }

    @Test
    fun achievementsShowProgressAndTheUnlockedOne() {
        watchAFilmAtNight(3)
        drawer(6).performClick()
        ui.onNodeWithText("Достижения").performClick()
        // 3 of 10 done for one achievement, while one other is already unlocked.
        waitFor("3/10")
        assertEquals(1, exact("✓ Получено").size)
    }
}
