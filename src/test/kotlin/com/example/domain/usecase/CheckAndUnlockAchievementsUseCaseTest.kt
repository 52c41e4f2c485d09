/*
 * Tests CheckAndUnlockAchievementsUseCase over an ApiRepositoryImpl built by hand from a new
 * ApiRemoteSource and a Robolectric LocalStorageSource, without Koin. episode() records a viewing
 * with the serial flag set. film() records one without it, at a chosen position of 1,000,000 ms
 * and with one country. Each returns the types of the achievements that call unlocked.
 */
package com.example.domain.usecase

import android.app.Application
import com.example.data.repository.ApiRepositoryImpl
import com.example.data.source.local.LocalStorageSource
import com.example.data.source.remote.ApiRemoteSource
import com.example.domain.model.AchievementType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CheckAndUnlockAchievementsUseCaseTest {
    private val useCase = CheckAndUnlockAchievementsUseCase(
        ApiRepositoryImpl(ApiRemoteSource(), LocalStorageSource(RuntimeEnvironment.getApplication()))
    )

    private fun episode() = useCase(1L, "Show", listOf("драма"), emptyList(), true, 60_000L, 2_400_000L, 20).map { it.type }
    private fun film(positionMs: Long, country: String) =
        useCase(2L, "Film", emptyList(), listOf(country), false, positionMs, 1_000_000L, 20).map { it.type }

    @Test
    fun episodesInARowMakeAMarathonerAndAFilmBreaksTheRun() {
        // A film after four episodes breaks the run. The fifth episode in a row after it unlocks
        // MARATHONER, and a sixth unlocks nothing more.
        repeat(4) { assertTrue(episode().isEmpty()) }
        film(0L, "A")
        repeat(4) { assertTrue(episode().isEmpty()) }
        assertEquals(listOf(AchievementType.MARATHONER), episode())
        assertTrue(episode().isEmpty())
    }

    @Test
    fun onlyFilmsSeenNearlyToTheEndCountAndNewCountriesMakeAnExplorer() {
        // Nine films at 900,000 of 1,000,000 ms unlock nothing. The one at 899,000 ms and the
        // serial viewing are not counted, so the film at 950,000 ms is the tenth counted and
        // unlocks CINEPHILE.
        repeat(9) { assertTrue(film(900_000L, "A").isEmpty()) }
        assertTrue(film(899_000L, " ").isEmpty())
        useCase(3L, "Show", emptyList(), emptyList(), true, 1_000_000L, 1_000_000L, 20)
        assertEquals(listOf(AchievementType.CINEPHILE), film(950_000L, "B"))

        // The countries so far are A and B, and the blank one is not counted; C and D follow, and
        // E is the fifth distinct country, which unlocks EXPLORER.
        film(0L, "C")
        assertTrue(film(0L, "D").isEmpty())
        assertEquals(listOf(AchievementType.EXPLORER), film(0L, "E"))
    }
}
