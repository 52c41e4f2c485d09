/*
 * Checks the series-update use case against a fake API whose watch progress is a per-token map and
 * whose player meta emits a loading result before the value the test sets, so the use case must
 * look past loading. The first check of a show stores a snapshot in real local storage as a
 * baseline and reports nothing. Later checks compare the current seasons with that baseline and
 * report updates without overwriting it. Films, first episodes watched only briefly and failed
 * meta requests leave no snapshot.
 */
package com.example.domain.usecase

import android.app.Application
import com.example.data.repository.LocalStorageRepositoryImpl
import com.example.data.source.local.LocalStorageSource
import com.example.domain.model.MovieModel
import com.example.domain.model.PlayerMetaModel
import com.example.domain.model.PlayerSeason
import com.example.domain.model.ResultModel
import com.example.domain.model.SeriesSnapshot
import com.example.domain.model.WatchProgress
import com.example.domain.repository.ApiRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GetSeriesUpdatesUseCaseTest {
    /** Player meta and watch progress as the server and the player left them. */
    private class FakeApi : ApiRepository by unimplemented() {
        val progress = mutableMapOf<String, WatchProgress>()
        var meta: ResultModel<PlayerMetaModel> = ResultModel.failure("down")
        override fun getWatchProgress(token: String) = progress[token]
        override fun getPlayerMeta(tokenMovie: String): Flow<ResultModel<PlayerMetaModel>> =
            flowOf(ResultModel.loading(), meta)
    }

    private val api = FakeApi()
    private val local = LocalStorageRepositoryImpl(LocalStorageSource(RuntimeEnvironment.getApplication()))
    private val useCase = GetSeriesUpdatesUseCase(api, GetWatchProgressUseCase(api), local)

    /**
     * The token_movie value in iframe_url is the snapshot key, so "abc" here is the key read back
     * from local storage. The second test passes category 26 for its film.
     */
    private fun series(id: Long, token: String, category: Int = 29) =
        MovieModel(id, "Series $id", listOf(category), 1, mapOf("iframe_url" to "https://player.example/?token_movie=$token&amp;token=x"))

    /**
     * Each argument is one season's episode count: seasons(10, 5) gives season 1 episodes 1..10
     * and season 2 episodes 1..5, stored as the map {1=10, 2=5}.
     */
    private fun seasons(vararg maxEpisodes: Int) = ResultModel.success(
        PlayerMetaModel(true, emptyList(), maxEpisodes.mapIndexed { i, n -> PlayerSeason(i + 1, (1..n).toList()) }, 0, emptyList())
    )

    @Test
    fun firstCheckStoresABaselineThenNewEpisodesAndSeasonsAreReported() = runBlocking {
        val show = series(1L, "abc")
        // Watched season 2, episode 3; that season 2 becomes the first field of the stored
        // snapshot.
        api.progress["abc"] = WatchProgress(2, 3, 0L)
        api.meta = seasons(10, 5)
        assertTrue(useCase(listOf(show)).isEmpty())
        assertEquals(SeriesSnapshot(2, mapOf(1 to 10, 2 to 5)), local.getSeriesSnapshot("abc"))

        api.meta = seasons(10, 7)
        val episode = useCase(listOf(show)).single()
        assertEquals(show, episode.movie)
        assertEquals(7, episode.newEpisode)
        assertEquals(2, episode.updatedSeason)
        // Four is 7 minus the watched episode 3, not 7 minus the baseline's 5.
        assertEquals(4, episode.newEpisodesCount)
        assertEquals("Серия 7", episode.label)
        assertEquals("abc", episode.snapshotToken)
        assertEquals(SeriesSnapshot(2, mapOf(1 to 10, 2 to 7)), episode.currentSnapshot)
        // The stored baseline stays until the user has seen the update.
        assertEquals(SeriesSnapshot(2, mapOf(1 to 10, 2 to 5)), local.getSeriesSnapshot("abc"))

        // A third season appearing is reported as a new season with no new episode.
        api.meta = seasons(10, 7, 2)
        val season = useCase(listOf(show)).single()
        assertEquals(3, season.newSeason)
        assertNull(season.newEpisode)
        assertEquals("Сезон 3", season.label)
    }

    @Test
    fun filmsEarlyProgressAndFailedRequestsReportNothing() = runBlocking {
        api.meta = seasons(4)
        api.progress["film"] = WatchProgress(1, 2, 0L)
        // The same season and episode store no snapshot at 600 000 ms but do at 1 200 000 ms, so
        // for a first episode the position decides.
        api.progress["early"] = WatchProgress(1, 1, 600_000L)
        api.progress["started"] = WatchProgress(1, 1, 1_200_000L)
        val updates = useCase(listOf(series(1L, "film", category = 26), series(2L, "early"), series(3L, "started")))
        assertTrue(updates.isEmpty())
        assertNull(local.getSeriesSnapshot("film"))
        assertNull(local.getSeriesSnapshot("early"))
        assertNotNull(local.getSeriesSnapshot("started"))

        // Meta now fails after its loading emission, so the use case reports nothing and stores no
        // baseline for this token.
        api.progress["down"] = WatchProgress(1, 5, 0L)
        api.meta = ResultModel.failure("server down")
        assertTrue(useCase(listOf(series(4L, "down"))).isEmpty())
        assertNull(local.getSeriesSnapshot("down"))
    }
}
