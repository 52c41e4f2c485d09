package com.example.tvpresentation.screen.player

object PlayerScreen {
    const val PLAYER_TOKEN = "playerToken"
    const val IS_SERIAL = "isSerial"
    const val MAX_SEASON = "maxSeasons"
    const val MAX_EPISODE = "maxEpisode"
    const val IS_TRAILER = "isTrailer"
    const val SAVED_POSITION_MS = "savedPositionMs"
}
