package com.example.phonepresentation.screen.reklama

import android.app.Application
import android.os.Looper
import com.example.domain.model.ResultModel
import com.example.domain.repository.ReklamaRepository
import kotlinx.coroutines.runBlocking
import com.example.hdspintv.di.appModule
import com.example.hdspintv.di.dataModule
import com.example.hdspintv.di.domainModule
import com.example.hdspintv.di.phonePresentationModule
import com.example.hdspintv.di.tvPresentationModule
import com.example.testing.TestBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.net.URL

/**
 * The ad cabinet's and the ad preview's view models as Koin builds them (the app's modules),
 * against the backend stand-in. The program has no route to these screens.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReklamaViewModelsTest {
    /**
     * Campaigns made through this object bypass the view model, so the tests check that the view
     * model picks up data it did not create.
     */
    private val backend = TestBackend.server
    private lateinit var vm: ReklamaCabinetViewModel

    @Before
    fun setUp() {
        // Koin refuses a second global start, so this start depends on tearDown stopping it after
        // each test.
        startKoin {
            androidContext(RuntimeEnvironment.getApplication())
            modules(appModule, domainModule, dataModule, tvPresentationModule, phonePresentationModule)
        }
        vm = GlobalContext.get().get()
    }

    @After
    fun tearDown() = stopKoin()

    /** Runs the main looper until [value] gives non-null (the view models work on Main and IO). */
    private fun <T : Any> await(value: () -> T?): T {
        // The deadline is wall-clock time. Each round idles the looper so Main-dispatched updates
        // land, then polls; the short sleep gives IO work and the server real time. A null result
        // means keep waiting.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * Loads one list, active or archived, and waits for a SUCCESS status before returning its
     * data.
     */
    private fun campaigns(archived: Boolean = false) =
        vm.loadCampaigns(archived).let { await { vm.campaigns.value.takeIf { it.status == ResultModel.Status.SUCCESS }?.data } }

    /**
     * Returns null when the campaign is absent, so inside await every poll reloads the list until
     * it appears.
     */
    private fun campaign(id: Int, archived: Boolean = false) = campaigns(archived).firstOrNull { it.id == id }

    @Test
    fun createdCampaignIsListed() {
        vm.createCampaign(name = "Летняя акция", videoUrl = "https://ads.example/a.mp4", weight = 3, targetType = "phone")
        // The successful result's data is destructured as a pair, and only its first part, the id,
        // is kept.
        val (id, _) = await { vm.createResult.value?.takeIf { it.status == ResultModel.Status.SUCCESS }?.data }
        val c = await { vm.campaigns.value.data?.firstOrNull { it.id == id } }
        assertEquals("Летняя акция" to 3, c.name to c.weight)
        assertEquals("phone", c.targetType)
    }

    @Test
    fun createWithoutNameFails() {
        vm.createCampaign(name = " ")
        // Any status other than LOADING ends the wait, so a failure comes back here instead of
        // timing out.
        val r = await { vm.createResult.value?.takeIf { it.status != ResultModel.Status.LOADING } }
        assertEquals(ResultModel.Status.FAILURE, r.status)
    }

    @Test
    fun updateSwitchesCampaignOff() {
        val id = backend.createCampaign("Выкл")
        vm.updateCampaign(id, active = 0)
        await { campaign(id)?.takeIf { it.active == 0 } }
    }

    @Test
    fun archiveMovesCampaignToArchiveAndBack() {
        val id = backend.createCampaign("Архивная")
        vm.archiveCampaign(id)
        await { campaign(id, archived = true) }
        // Archiving must also drop the campaign from the active list; each poll reloads that list.
        await { campaigns().takeIf { list -> list.none { it.id == id } } }
        vm.unarchiveCampaign(id)
        await { campaign(id) }
    }

    @Test
    fun deleteRemovesCampaign() {
        val id = backend.createCampaign("Удаляемая")
        vm.deleteCampaign(id)
        await { campaigns().takeIf { list -> list.none { it.id == id } } }
    }

    @Test
    fun uploadedVideoBecomesCampaignVideo() {
        val id = backend.createCampaign("С файлом")
        vm.uploadFile(id, "video", byteArrayOf(1, 2, 3), "video.mp4")
        // Polls until the campaign's video address ends with the uploaded file name. Reading that
        // address must then give back the three bytes that were sent.
        val url = await { campaign(id)?.videoUrl?.takeIf { it.endsWith("video.mp4") } }
        assertEquals(3, URL(url).readBytes().size)
    }

    @Test
    fun statsSummaryAndTimeSeriesCountViews() {
        val id = backend.createCampaign("Со статистикой")
        val ads: ReklamaRepository = GlobalContext.get().get()
        // Records one completed view of 10 seconds through the repository, not through the cabinet
        // view model.
        runBlocking { ads.sendReklamaStats(id, "view", watchedSec = 10, completed = 1) }
        vm.loadStats("week")
        val row = await { vm.stats.value.data?.firstOrNull { it.campaignId == id } }
        assertEquals(1, row.views)
        assertTrue(await { vm.statsSummary.value }.totalViews >= 1)
        val points = await { vm.timeSeries.value.data?.takeIf { vm.timeSeries.value.status == ResultModel.Status.SUCCESS } }
        // With the "week" period, the series is expected to hold seven points, and the last one
        // must count the view just sent.
        assertEquals(7, points.size)
        assertTrue(points.last().views >= 1)
    }

    @Test
    fun exportAddressServesCsvOfStats() {
        backend.createCampaign("В отчёте")
        val url = vm.loadStatsExportUrl("month")
        assertTrue(url, url.startsWith(backend.url))
        assertTrue(URL(url).readText().contains("В отчёте"))
    }

    @Test
    fun previewShowsTheCampaignsAd() {
        val id = backend.createCampaign("Превью", videoUrl = "https://ads.example/p.mp4")
        val preview: ReklamaPreviewViewModel = GlobalContext.get().get()
        preview.loadPreview(id)
        val s = await { preview.previewState.value as? ReklamaPreviewState.Success }
        assertEquals("https://ads.example/p.mp4", s.ad.videoUrl)
        // 9999 is used as an id no campaign has, so the preview must switch from Success to Error.
        preview.loadPreview(9999)
        await { preview.previewState.value as? ReklamaPreviewState.Error }
    }
}
