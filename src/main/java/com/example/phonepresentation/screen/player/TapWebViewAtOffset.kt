package com.example.phonepresentation.screen.player

import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Имитирует тап по WebView в точке offset, если WebView уже создан. */
internal suspend fun tapWebViewAtOffset(webViewRef: MutableState<WebView?>, offset: Offset) {
    // If the WebView is not created yet, the tap is silently dropped.
    webViewRef.value?.dispatchTap(offset.x, offset.y)
}
