/*
 * Pauses playback for a shared watch room. It first simulates a tap at the WebView's center and
 * then on its control bar. It then passes the room code, user id and last applied sequence state
 * to sendToggleAndApplySeq with "pause".
 */
package com.example.phonepresentation.screen.player

import androidx.compose.runtime.MutableState
import android.webkit.WebView
import com.example.domain.usecase.SendPlaybackToggleUseCase

/** Тап в центр + control bar, затем отправить "pause" и применить seq. */
internal suspend fun onPauseSync(
    webViewRef: MutableState<WebView?>,
    sendPlaybackToggleUseCase: SendPlaybackToggleUseCase,
    watchRoomCode: String?,
    watchUserId: Long,
    lastAppliedPlaybackSeq: MutableState<Int>,
) {
    // If the WebView is not created yet, the taps are skipped, but the pause toggle is still sent.
    webViewRef.value?.simulateTapAtCenterThenControlBar()
    sendToggleAndApplySeq(sendPlaybackToggleUseCase, watchRoomCode, watchUserId, lastAppliedPlaybackSeq, "pause")
}
