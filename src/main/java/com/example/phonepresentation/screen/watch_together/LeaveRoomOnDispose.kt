package com.example.phonepresentation.screen.watch_together

import androidx.compose.runtime.DisposableEffectResult
import com.example.domain.model.WatchRoomStatus

/** Покидает комнату при уходе с этого экрана, если просмотр ещё не начался. */
internal class LeaveRoomOnDispose(
    private val vm: WatchTogetherViewModel
) : DisposableEffectResult {
    override fun dispose() {
        val room = vm.uiState.value.room
        // A null room is not WATCHING, so leaveRoom also runs when no room was joined.
        if (room?.status != WatchRoomStatus.WATCHING) {
            vm.leaveRoom()
        }
    }
}
