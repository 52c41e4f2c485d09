package com.example.phonepresentation.screen.player

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.example.domain.usecase.SendPlaybackToggleUseCase

/** Delay between the centre tap (which shows the web player's controls) and the control-bar tap. */
private const val CONTROL_BAR_TAP_DELAY_MS = 300L

/** Одиночный тап (DOWN + UP) в точке x, y WebView. */
internal fun WebView.dispatchTap(x: Float, y: Float) {
    val downTime = SystemClock.uptimeMillis()
    val down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0)
    val up = MotionEvent.obtain(downTime, downTime + 50L, MotionEvent.ACTION_UP, x, y, 0)
    dispatchTouchEvent(down)
    dispatchTouchEvent(up)
    down.recycle()
    up.recycle()
}

/** Тап в центр плеера: переключает воспроизведение. */
internal fun WebView.simulateTapAtCenter() {
    dispatchTap(width / 2f, height / 2f)
}

/** Тап в центр (показывает панель управления), затем по кнопке паузы в панели внизу слева. */
internal fun WebView.simulateTapAtCenterThenControlBar() {
    simulateTapAtCenter()
    postDelayed({ dispatchTap(width * 0.05f, height * 0.95f) }, CONTROL_BAR_TAP_DELAY_MS)
}

/** Полноэкранный режим плеера: системные панели скрыты, экран не гаснет. */
internal fun applyFullscreen(activity: Activity, enabled: Boolean) {
    val window = activity.window
    val controller = WindowCompat.getInsetsController(window, window.decorView)
    if (enabled) {
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
        controller.show(WindowInsetsCompat.Type.systemBars())
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}

/**
 * Sends play/pause to the room and records the sequence number the server gave it, so that the
 * room poll does not apply this user's own toggle a second time. Outside a room nothing is sent.
 */
internal suspend fun sendToggleAndApplySeq(
    useCase: SendPlaybackToggleUseCase,
    roomCode: String?,
    userId: Long,
    lastAppliedPlaybackSeq: MutableState<Int>,
    action: String,
) {
    if (roomCode == null) return
    val seq = try {
        useCase(roomCode, userId, action)
    } catch (e: Exception) {
        if (e is kotlinx.coroutines.CancellationException) throw e
        return
    }
    if (seq > lastAppliedPlaybackSeq.value) lastAppliedPlaybackSeq.value = seq
}
