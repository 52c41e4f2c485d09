/*
 * Checks which users the player-ad use case asks the repository for ads for. A fake repository
 * records every (device type, user id) request, while real local storage holds the cached user and
 * the switch for ads to admin and VIP users. The use case reads both from that storage, so each
 * cacheUser or switch call changes the outcome of the next invocation.
 */
package com.example.domain.usecase

import android.app.Application
import com.example.data.repository.LocalStorageRepositoryImpl
import com.example.data.source.local.LocalStorageSource
import com.example.data.source.local.UserDataCache
import com.example.domain.model.ReklamaAd
import com.example.domain.model.ResultModel
import com.example.domain.provider.ReklamaApiDeviceTypeResolver
import com.example.domain.repository.ReklamaRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GetReklamaForPlayerUseCaseTest {
    private val ad = ReklamaAd(id = 1, type = "video", videoUrl = "https://ads.example/a.mp4", bannerUrl = null, skipAfterSec = 5)

    /**
     * Every ReklamaRepository member except getReklamaForPlayer goes to the throwing proxy from
     * unimplemented(), so a call to any other member fails the test with
     * UnsupportedOperationException.
     */
    private class FakeReklama(val ad: ReklamaAd) : ReklamaRepository by unimplemented() {
        val requests = mutableListOf<Pair<String, Long>>()
        override suspend fun getReklamaForPlayer(deviceType: String, userId: Long): ResultModel<List<ReklamaAd>> {
            requests += deviceType to userId
            return ResultModel.success(listOf(ad))
        }
    }

    /**
     * One source backs both the repository handed to the use case and cacheUser, which is how the
     * test's writes reach the use case.
     */
    private val source = LocalStorageSource(RuntimeEnvironment.getApplication())
    private val reklama = FakeReklama(ad)
    private val useCase = GetReklamaForPlayerUseCase(
        reklama, LocalStorageRepositoryImpl(source), object : ReklamaApiDeviceTypeResolver { override fun forApi() = "tv" }
    )

    private fun cacheUser(group: Int) = source.setUserDataCache(UserDataCache(42L, group, emptyList(), emptyList(), emptyMap()))

    @Test
    fun adminAndVipGetNoAdsUnlessTheSwitchAllowsThem() = runBlocking {
        source.setShowAdsForAdminVip(false)
        for (group in listOf(1, 6)) {
            cacheUser(group)
            val result = useCase()
            assertEquals(ResultModel.Status.SUCCESS, result.status)
            assertTrue(result.data!!.isEmpty())
        }
        // With the switch off, groups 1 and 6 got an empty success before any request reached the
        // repository.
        assertTrue(reklama.requests.isEmpty())

        cacheUser(4)
        assertEquals(listOf(ad), useCase().data)
        source.setShowAdsForAdminVip(true)
        cacheUser(1)
        assertEquals(listOf(ad), useCase().data)
        // Group 4, and group 1 once the switch is on, each made one request with the resolver's
        // "tv" and the cached id 42.
        assertEquals(listOf("tv" to 42L, "tv" to 42L), reklama.requests)
    }

    @Test
    fun guestsGetAdsRequestedAsUserZero() = runBlocking {
        assertEquals(listOf(ad), useCase().data)
        assertEquals(listOf("tv" to 0L), reklama.requests)
    }
}
