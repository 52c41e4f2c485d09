/*
 * Checks that every save reaches the API with its arguments unchanged, while a stored series
 * snapshot in real local storage only moves on to a later season. No save creates a snapshot for a
 * token that has none. The fake API keeps each call's arguments in order, and every other API
 * member throws.
 */
package com.example.domain.usecase

import android.app.Application
import com.example.data.repository.LocalStorageRepositoryImpl
import com.example.data.source.local.LocalStorageSource
import com.example.domain.model.SeriesSnapshot
import com.example.domain.repository.ApiRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SaveWatchProgressUseCaseTest {
    private class FakeApi : ApiRepository by unimplemented() {
        val saved = mutableListOf<List<Any>>()
        override suspend fun saveWatchProgress(
            token: String, season: Int, episode: Int, positionMs: Long, isSerial: Boolean, translationId: Int, totalDurationMs: Long
        ) {
            saved += listOf(token, season, episode, positionMs, isSerial, translationId, totalDurationMs)
        }
    }

    private val api = FakeApi()
    private val local = LocalStorageRepositoryImpl(LocalStorageSource(RuntimeEnvironment.getApplication()))
    private val useCase = SaveWatchProgressUseCase(api, local)

    @Test
    fun progressIsSavedAndOnlyAStoredSnapshotGrows() = runBlocking {
        // Token "new" has no snapshot, so saving progress for it creates none.
        useCase("new", 1, 3, 5_000L, isSerial = true, translationId = 2, totalDurationMs = 9_000L)
        assertEquals(listOf(listOf("new", 1, 3, 5_000L, true, 2, 9_000L)), api.saved)
        assertNull(local.getSeriesSnapshot("new"))

        local.setSeriesSnapshot("show", SeriesSnapshot(3, mapOf(3 to 5)))
        // Season 3 is the stored season, so the snapshot stays as it was. Season 4 then moves the
        // season to 4 and adds the entry 4 to 2, keeping 3 to 5.
        useCase("show", 3, 4, 1_000L, isSerial = true)
        assertEquals(SeriesSnapshot(3, mapOf(3 to 5)), local.getSeriesSnapshot("show"))
        useCase("show", 4, 2, 1_000L, isSerial = true)
        assertEquals(SeriesSnapshot(4, mapOf(3 to 5, 4 to 2)), local.getSeriesSnapshot("show"))
        // A non-serial save and a season 0 save leave the snapshot alone.
        useCase("show", 4, 9, 1_000L, isSerial = false)
        useCase("show", 0, 9, 1_000L, isSerial = true)
        assertEquals(SeriesSnapshot(4, mapOf(3 to 5, 4 to 2)), local.getSeriesSnapshot("show"))
        // All five calls were forwarded, including the ones that changed no snapshot.
        assertEquals(5, api.saved.size)
    }
}
