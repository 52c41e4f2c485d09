package com.example.phonepresentation.screen.player

/**
 * Argument key names; changing a value breaks reading back data stored under the old key.
 */
object PlayerScreen {
    const val PLAYER_TOKEN = "playerToken"
    const val IS_TRAILER = "isTrailer"
    const val SAVED_POSITION_MS = "savedPositionMs"
}
