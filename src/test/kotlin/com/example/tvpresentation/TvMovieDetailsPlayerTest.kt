package com.example.tvpresentation

import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.printToString
import androidx.media3.exoplayer.ExoPlayer
import com.example.domain.model.DeviceType
import com.example.testing.AppRule
import com.example.testing.shownPlayer
import com.example.data.source.local.LocalStorageSource
import com.example.domain.model.ResultModel
import com.example.domain.usecase.AddMovieToFavoriteUseCase
import com.example.domain.usecase.DeleteReklamaCampaignUseCase
import com.example.domain.usecase.GetFavoritesMoviesIdsListUseCase
import com.example.domain.usecase.GetWatchProgressUseCase
import com.example.domain.usecase.LoginUserUseCase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.koin.core.context.GlobalContext
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TvMovieDetailsPlayerTest {
    @get:Rule val app = AppRule(DeviceType.TV)
    private val compose get() = app.compose

    /**
     * Substring match on the merged tree: "Star Harbor" also finds "Star Harbor: Return".
     */
    private fun nodes(text: String): SemanticsNodeInteractionCollection = compose.onAllNodesWithText(text, substring = true)

    private fun waitFor(text: String, timeoutMs: Long = 10_000) = waitUntil(timeoutMs) { nodes(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Wraps compose.waitUntil so a timeout prints the screen and then rethrows the same error.
     */
    private fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        try {
            compose.waitUntil(timeoutMs, condition)
        } catch (e: Throwable) {
            println(compose.onRoot(useUnmergedTree = true).printToString())
            throw e
        }
    }

    private fun click(text: String) {
        waitFor(text)
        // Clicks the first clickable node that shows the text or has it in a descendant, through
        // its semantics click action.
        compose.onAllNodes(hasClickAction() and (hasText(text, substring = true) or hasAnyDescendant(hasText(text, substring = true))))
            .onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    private fun clickDesc(desc: String) {
        // Waits for an icon-like node by its content description, since those carry no text for
        // click to find.
        compose.waitUntil(10_000) { compose.onAllNodes(hasClickAction() and hasContentDescription(desc)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasClickAction() and hasContentDescription(desc)).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    private fun signIn() {
        // nanoTime makes each call's user name new, so a second signIn never meets an existing
        // account.
        val name = "tv${System.nanoTime()}"
        app.backend.createUser(name, "secret")
        runBlocking { koin<LoginUserUseCase>()(name, "secret").first { it.status == ResultModel.Status.SUCCESS } }
    }

    private fun openAndPlay(title: String = FILM) {
        click(title)
        waitFor("Трейлер")
        click("Смотреть")
        compose.waitUntil(10_000) { playerUri()?.contains("/media/") == true }
    }

    private fun player(): ExoPlayer? = compose.activity.shownPlayer()

    /**
     * Null until a PlayerView with an ExoPlayer and a current item is on screen.
     */
    private fun playerUri(): String? = player()?.currentMediaItem?.localConfiguration?.uri?.toString()

    @Test fun playAMovieFromHome() {
        openAndPlay()
        assertEquals("${app.backend.url}/media/$FILM_TOKEN/66/film/2160p.mp4", playerUri())
    }

    @Test fun addAndRemoveFavourite() {
        signIn()
        // Already a favourite: the label shows once the screen's one favourite check has come back.
        runBlocking { koin<AddMovieToFavoriteUseCase>()("112").first { it.status == ResultModel.Status.SUCCESS } }
        click(FILM)
        // Reads the server's list fresh on each call, so the waits below see each toggle land.
        val ids = { runBlocking { koin<GetFavoritesMoviesIdsListUseCase>()().first { it.status == ResultModel.Status.SUCCESS }.data } }
        click("В избранном")
        compose.waitUntil(10_000) { ids()?.contains("112") == false }
        // A user's pause before the next press: the removal's answer has reached the screen.
        val next = System.currentTimeMillis() + 1_000
        compose.waitUntil(5_000) { System.currentTimeMillis() > next }
        // "В избранное" is not a substring of "В избранном", so this waits for the label to turn
        // back before adding.
        click("В избранное")
        compose.waitUntil(10_000) { ids()?.contains("112") == true }
        waitFor("В избранном")
    }

    @Test fun rateAndSeeTheRating() {
        signIn()
        click(FILM)
        click("Оценить")
        // Stars are icons, found by content description.
        clickDesc("4 звезд")
        click("Сохранить")
        waitFor("Ваша оценка: 4")
    }

    @Test fun openASimilarMovie() {
        click(FILM)
        waitFor("Похожие")
        // The similar card names its category, not its id.
        waitFor("2023 · Фильмы")
        click("Star Harbor")
        // Its own page (its similar row may list the first film again).
        waitFor("«Star Harbor»: краткое описание.")
    }

    /**
     * Every selectable node on screen, in tree order, which is how the picker's radio buttons are
     * indexed.
     */
    private val radios get() = compose.onAllNodes(isSelectable())

    /** Opens the player's "Серия и озвучка" picker and waits for its [count] radio buttons. */
    private fun openPicker(count: Int) {
        click("Серия и озвучка")
        compose.waitUntil(10_000) { radios.fetchSemanticsNodes().size == count }
    }

    @Test fun pickSeasonEpisodeAndTranslationOfASeries() {
        // Started without picking: season 1, episode 1.
        openAndPlay("Вечерний эфир")
        // The default start is season 1, episode 1, with the segment 66.
        assertTrue(playerUri()!!.contains("/$SERIES_TOKEN/66/s1e1/"))
        // Quality 3, season 1, episodes 1..20, translations 2; the current ones are checked.
        openPicker(3 + 1 + 20 + 2)
        // Order is qualities 0–2, season 3, episodes 4–23, translations 24–25: season 1, episode 1
        // and the first translation are checked.
        listOf(3, 4, 24).forEach { radios[it].assertIsSelected() }
        // Index 4 + 2 is episode 3, and index 25 below is the second translation, which shows in
        // the URL as 11.
        radios[4 + 2].performSemanticsAction(SemanticsActions.OnClick)
        radios[25].performSemanticsAction(SemanticsActions.OnClick)
        click("Смотреть")
        compose.waitUntil(10_000) { playerUri()?.contains("/$SERIES_TOKEN/11/s1e3/") == true }
    }

    @Test fun switchTranslationThenQualityOfAFilm() {
        openAndPlay()
        // A film: qualities 3 and translations 3, no season or episode.
        openPicker(3 + 3)
        // The second translation, which changes the segment from 66 to 11.
        radios[4].performSemanticsAction(SemanticsActions.OnClick)
        click("Смотреть")
        compose.waitUntil(10_000) { playerUri() == "${app.backend.url}/media/$FILM_TOKEN/11/film/2160p.mp4" }
        // Opened again it starts on that translation, so picking a quality keeps it.
        openPicker(3 + 3)
        // Index 2 is the third quality, 720p; the URL keeps 11, so the translation stayed.
        radios[2].performSemanticsAction(SemanticsActions.OnClick)
        click("Смотреть")
        compose.waitUntil(10_000) { playerUri() == "${app.backend.url}/media/$FILM_TOKEN/11/film/720p.mp4" }
    }

    @Test fun aFailingTranslationShowsTheFriendlyErrorAndTheRetrySkipsIt() {
        openAndPlay()
        openPicker(3 + 3)
        // "Авторский", whose stream fails.
        radios[5].performSemanticsAction(SemanticsActions.OnClick)
        click("Смотреть")
        waitFor("Не удалось загрузить видео. Попробуйте другую озвучку или качество.")
        click("Повторить")
        // After the retry the player is back on a film stream with the segment 11.
        compose.waitUntil(10_000) { playerUri()?.contains("/$FILM_TOKEN/11/film/") == true }
    }

    @Test fun anAdCampaignPlaysBeforeTheFilmAndItsStatsAreSent() {
        val id = app.backend.createCampaign("Промо", type = "video", videoUrl = "${app.backend.url}/media/ad.mp4")
        try {
            click(FILM)
            waitFor("Трейлер")
            click("Смотреть")
            compose.waitUntil(10_000) { playerUri() == "${app.backend.url}/media/ad.mp4" }
            // Moves the Compose clock 16 seconds ahead; the skip button is pressed only if it
            // shows, and either way the film must follow.
            compose.mainClock.advanceTimeBy(16_000)
            if (nodes("Пропустить рекламу").fetchSemanticsNodes().isNotEmpty()) click("Пропустить рекламу")
            compose.waitUntil(10_000) { playerUri()?.contains("/$FILM_TOKEN/") == true }
            // The view is sent in the background as the film starts.
            waitUntil { app.backend.adStats.any { it.params["campaign_id"] == id.toString() && it.params["event"] == "view" } }
        } finally {
            // Deletes the campaign even when the test fails.
            runBlocking { koin<DeleteReklamaCampaignUseCase>()(id) }
        }
    }

    @Test fun progressIsSavedAndResumed() {
        openAndPlay()
        // 120_000 ms is 2:00.
        compose.runOnUiThread { player()!!.seekTo(120_000) }
        clickDesc("Закрыть")
        waitFor("Трейлер")
        // The film plays on, so the position is compared in whole seconds: 2:00.
        assertEquals(120L, koin<GetWatchProgressUseCase>()(FILM_TOKEN)?.positionMs?.div(1000))
        click("Смотреть")
        compose.waitUntil(10_000) {
            var position = 0L
            // The position is read on the UI thread into a local, then compared in whole seconds.
            compose.runOnUiThread { position = player()?.currentPosition ?: 0L }
            position / 1000 == 120L
        }
    }

    @Test fun afterReturnRecommendationsAndUnlockedAchievementsShow() {
        val achievements = koin<LocalStorageSource>().achievements
        // Four countries are recorded before the film plays; the test expects the achievement
        // "Исследователь" to show once the player is closed.
        listOf("Россия", "Япония", "Франция", "Канада").forEach { achievements.addCountry(it) }
        openAndPlay()
        clickDesc("Закрыть")
        waitFor("Похожее")
        // The overlay's "Star Harbor" card: its category named, its rating "8,1" read.
        val inOverlay = hasAnyAncestor(hasAnyChild(hasText("Похожее")))
        // Exact text matches, on the unmerged tree, limited to the overlay.
        waitUntil { listOf("2023 · Фильмы", "8.1").all { compose.onAllNodes(hasText(it) and inOverlay, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() } }
        waitFor("Исследователь")
    }

    private companion object {
        const val FILM = "Star Harbor: Return"
        /**
         * FILM_TOKEN is the key the film's progress is saved under and a segment of its media
         * URLs; SERIES_TOKEN is the same for "Вечерний эфир".
         */
        const val FILM_TOKEN = "889a049fd109a39d290b001746596984"
        const val SERIES_TOKEN = "c414130ddead7c51948b21b05f098234"
    }
}
