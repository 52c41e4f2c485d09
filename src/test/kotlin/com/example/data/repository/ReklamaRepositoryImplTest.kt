/*
 * Tests ReklamaRepository, taken from Koin, against the test server. It covers app launch
 * sessions, ads served to the player with their tracking and stats, campaign management in the ad
 * cabinet, and the stats export URL. What the repository sent is checked by reading the server's
 * own records, such as sessionEnds and trackingHits.
 */
package com.example.data.repository

import com.example.data.DataTestBase
import com.example.domain.model.ResultModel.Status
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Launch sessions, ads for the player and their stats, the ad cabinet's campaigns, preview, export URL. */
class ReklamaRepositoryImplTest : DataTestBase() {

    @Test
    fun launchSessionAndItsEnd() = runBlocking {
        val session = uniqueName("session-")
        // sendAppLaunch returns the session id it was given; the session end is found on the
        // server by session_id, with the duration sent as the string "42".
        assertEquals(session, reklama.sendAppLaunch(deviceType = "tv", sessionId = session, appVersion = "0.1.3"))
        reklama.sendAppLaunchSessionEnd(session, 42, listOf(101, 106))
        val end = server.sessionEnds.last { it.params["session_id"] == session }
        assertEquals("42", end.params["session_duration_sec"])
    }

    @Test
    fun adForThePlayerItsTrackingAndItsStats() = runBlocking {
        // A campaign targeted at "tv" is served for "tv" but not for "phone".
        val id = server.createCampaign(uniqueName("Ad "), videoUrl = "${server.url}/media/ad.mp4", targetType = "tv")
        val ad = reklama.getReklamaForPlayer("tv", 0).data!!.first { it.id == id }
        assertTrue(reklama.getReklamaForPlayer("phone", 0).data!!.none { it.id == id })

        // The hits are counted before firing. The expected total allows one impression URL plus
        // the click URL when present, so 10 hits before become 12 with a click URL.
        val hits = server.trackingHits.size
        reklama.fireTrackingUrls(ad.impressionUrls + listOfNotNull(ad.clickUrl))
        assertEquals(hits + 1 + (if (ad.clickUrl != null) 1 else 0), server.trackingHits.size)

        // One view event gives a single stats row with one view; the time series for the week, by
        // day, also sums to one view.
        reklama.sendReklamaStats(id, "view", watchedSec = 12, completed = 1, deviceType = "tv")
        val (stats, summary) = reklama.getReklamaStats(id, "day").data!!
        assertEquals(1, stats.single().views)
        assertTrue(summary!!.totalViews >= 1)
        val points = reklama.getReklamaTimeSeries(id, "week", "day").data!!
        assertEquals(1, points.sumOf { it.views })
    }

    @Test
    fun campaignCreateListUpdateUploadPreviewDelete() = runBlocking {
        val name = uniqueName("Весна ")
        // Creation returns the new id and a non-blank slug as a pair, and the name is listed among
        // the campaigns.
        val created = reklama.createReklamaCampaign(name, "video", 10, null, 2, "all", null, null)
        assertSuccess(created)
        val (id, slug) = created.data!!
        assertTrue(slug.isNotBlank())
        assertEquals(name, reklama.getReklamaCampaigns().data!!.single { it.id == id }.name)

        // After a 64-byte upload, the campaign's videoPath ends with the uploaded file name.
        assertSuccess(reklama.uploadReklamaFile(id, "video", ByteArray(64) { it.toByte() }, "video.mp4"))
        assertTrue(reklama.getReklamaCampaigns().data!!.single { it.id == id }.videoPath!!.endsWith("video.mp4"))
        assertEquals(id, reklama.getReklamaPreview(id).data!!.id)

        // Archiving hides the campaign from the default list and shows it, with the new weight 5,
        // in the archived list.
        assertSuccess(reklama.updateReklamaCampaign(id, archived = 1, weight = 5))
        assertTrue(reklama.getReklamaCampaigns().data!!.none { it.id == id })
        assertEquals(5, reklama.getReklamaCampaigns(archived = true).data!!.single { it.id == id }.weight)

        // After the delete, a second delete, the preview and an upload for that id all give
        // FAILURE.
        assertSuccess(reklama.deleteReklamaCampaign(id))
        assertEquals(Status.FAILURE, reklama.deleteReklamaCampaign(id).status)
        assertEquals(Status.FAILURE, reklama.getReklamaPreview(id).status)
        assertEquals(Status.FAILURE, reklama.uploadReklamaFile(id, "video", ByteArray(1), "v.mp4").status)
    }

    @Test
    fun statsExportUrlPointsAtTheBackend() {
        // The period is appended as a query parameter; without one the URL has no query string.
        assertEquals("${server.url}/reklama/stats/export?period=week", reklama.getStatsExportUrl("week"))
        assertEquals("${server.url}/reklama/stats/export", reklama.getStatsExportUrl())
    }
}
