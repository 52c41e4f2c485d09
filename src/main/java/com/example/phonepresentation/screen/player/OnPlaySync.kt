/*
 * Resumes playback for a shared watch room. It simulates a single tap at the WebView's center,
 * without the control bar tap that pause uses. It then hands the same state to
 * sendToggleAndApplySeq with "play".
 */
package com.example.phonepresentation.screen.player

import androidx.compose.runtime.MutableState
import android.webkit.WebView
import com.example.domain.usecase.SendPlaybackToggleUseCase

/** Тап в центр, затем отправить "play" и применить seq. */
internal suspend fun onPlaySync(
    webViewRef: MutableState<WebView?>,
    sendPlaybackToggleUseCase: SendPlaybackToggleUseCase,
    watchRoomCode: String?,
    watchUserId: Long,
    lastAppliedPlaybackSeq: MutableState<Int>,
) {
    // A null WebView skips the tap, but the play toggle is still sent.
    webViewRef.value?.simulateTapAtCenter()
    sendToggleAndApplySeq(sendPlaybackToggleUseCase, watchRoomCode, watchUserId, lastAppliedPlaybackSeq, "play")
}
