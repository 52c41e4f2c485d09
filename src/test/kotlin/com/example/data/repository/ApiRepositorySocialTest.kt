/*
 * Exercises the social and service calls of ApiRepository against the test server. It covers chat
 * with replies, ratings and their comments, watch rooms, admin stats, app config and push tokens,
 * plus content requests made through ApiRemoteSource directly. Tests log in fresh users with logIn
 * and build texts and tokens with uniqueName, so records left by other tests do not match. Each
 * test body runs inside runBlocking because these calls suspend.
 */
package com.example.data.repository

import com.example.data.DataTestBase
import com.example.data.source.remote.ApiRemoteSource
import com.example.domain.model.ResultModel.Status
import com.example.domain.model.WatchRoomStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Chat, comments and ratings, watch rooms, content requests, admin stats, app config, push tokens, stats events. */
class ApiRepositorySocialTest : DataTestBase() {

    @Test
    fun chatSendReadAndReply() = runBlocking {
        val me = logIn("chat")
        val text = uniqueName("Привет ")
        assertTrue(api.sendChatMessage(me, "Аня", 4, text, movieId = 101, movieTitle = "Северный ветер"))
        // Takes the last of up to 500 messages after id 0 as the one just sent, so no other
        // message may arrive between the send and this read.
        val sent = api.getChatMessages(0, 500).last()
        assertEquals(text, sent.message)
        assertEquals(101L, sent.movieId)

        assertTrue(api.sendChatMessage(me, "Аня", 4, "Ответ", replyToId = sent.id))
        // Reading only after the sent id gives just the reply, whose preview quotes the original
        // text.
        val reply = api.getChatMessages(sent.id, 50).single()
        assertEquals(text, reply.replyPreview!!.message)
        // A message of spaces only is refused with false.
        assertFalse(api.sendChatMessage(me, "Аня", 4, "   "))
    }

    @Test
    fun ratingWithReviewShowsInCommentsAndAnOutOfRangeOneIsRefused() = runBlocking {
        val me = logIn("rate")
        // The rating of 8 with its review must then show both in the movie's aggregate and as this
        // user's comment; the count is only checked as at least 1, since other users may rate
        // movie 104.
        assertSuccess(api.postMovieRating(104, me, 8, "Хорошо"))
        val rating = api.getMovieRating(104, me)!!
        assertEquals(8, rating.userRating)
        assertTrue(rating.count >= 1)
        assertTrue(api.getMovieComments(104, 50, 0).any { it.userId == me && it.review == "Хорошо" })
        // A rating of 11 is out of range and comes back as FAILURE rather than an exception.
        assertEquals(Status.FAILURE, api.postMovieRating(104, me, 11, "").status)
    }

    @Test
    fun watchRoomCreateJoinReactCountdownToggleLeave() = runBlocking {
        val host = logIn("host")
        val guest = logIn("guest")
        // A new room has a six-character code and starts WAITING. Joining puts the guest beside
        // the host, making two members, and an unknown code gives null.
        val room = api.createWatchRoom(106, "Deep Signal", null, host, "Хозяин")!!
        assertEquals(6, room.roomCode.length)
        assertEquals(WatchRoomStatus.WAITING, room.status)
        assertEquals(2, api.joinWatchRoom(room.roomCode, guest, "Гость")!!.members.size)
        assertNull(api.joinWatchRoom("ZZZZZZ", guest, "Гость"))

        assertTrue(api.sendWatchReaction(room.roomCode, guest, "🔥"))
        assertTrue(api.startWatchCountdown(room.roomCode, host))
        // Reading from offset 0 returns the one reaction sent. The countdown may already have
        // passed into WATCHING by the time of the read, so both states are accepted.
        val status = api.getWatchRoomStatus(room.roomCode, host, 0)!!
        assertEquals("🔥", status.newReactions.single().emoji)
        assertTrue(status.status == WatchRoomStatus.COUNTDOWN || status.status == WatchRoomStatus.WATCHING)

        // A toggle returns a positive sequence number and is visible in the host's next status
        // read; once the guest has left, their toggle returns -1.
        val seq = api.sendPlaybackToggle(room.roomCode, guest, "pause")
        assertTrue(seq > 0)
        assertEquals("pause", api.getWatchRoomStatus(room.roomCode, host, 0)!!.playbackAction)
        assertTrue(api.leaveWatchRoom(room.roomCode, guest))
        assertEquals(-1, api.sendPlaybackToggle(room.roomCode, guest, "play"))
    }

    @Test
    fun contentRequestSubmitListAndSetStatus() = runBlocking {
        // Content requests go through ApiRemoteSource taken from Koin, not through ApiRepository.
        // The year is sent under the parameter name realeaseYear as declared and comes back as the
        // string "1999"; an unknown request id makes the status change return false.
        val remote = koin.get<ApiRemoteSource>()
        val title = uniqueName("Фильм ")
        assertSuccess(remote.submitContentRequest(userId = 7, contentType = "movie", title = title, realeaseYear = "1999", comment = null))
        val request = remote.getContentRequestsAdmin().data!!.first { it.title == title }
        assertEquals("1999", request.year)
        assertTrue(remote.setContentRequestStatus(request.id, "done"))
        assertEquals("done", remote.getContentRequestsAdmin().data!!.first { it.id == request.id }.status)
        assertFalse(remote.setContentRequestStatus(999_999, "done"))
    }

    @Test
    fun statsEventsCountInAdminStats() = runBlocking {
        // The guest card-view counter must rise by exactly one. It is read once without a period
        // and once with "day", and the test expects the same counter in both.
        val before = api.getAdminStats().data!!.cardViewsGuest
        api.sendStatsEvent("card_view", false)
        assertEquals(before + 1, api.getAdminStats("day").data!!.cardViewsGuest)
    }

    @Test
    fun appConfigCarriesTheServersVersions() = runBlocking {
        // The versions must equal the ones the test server is set to report.
        val config = api.getAppConfig()
        assertSuccess(config)
        assertEquals(server.latestVersion, config.data!!.latestVersion)
        assertEquals(server.minVersion, config.data!!.minVersion)
    }

    @Test
    fun pushTokenRegisterAndUnregister() = runBlocking {
        val token = uniqueName("fcm-")
        // Registering stores the token against user id 5 on the server; a second unregister
        // returns false because the token is already gone.
        assertTrue(api.registerFcmToken(token, 5))
        assertEquals(5L, server.pushTokens[token])
        assertTrue(api.unregisterFcmToken(token))
        assertFalse(api.unregisterFcmToken(token))
    }
}
