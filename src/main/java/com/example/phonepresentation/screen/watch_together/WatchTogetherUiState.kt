package com.example.phonepresentation.screen.watch_together

import com.example.domain.model.WatchReaction
import com.example.domain.model.WatchRoom

/**
 * The defaults make WatchTogetherUiState() the idle start: no room, error or reactions.
 */
data class WatchTogetherUiState(
    val isLoading: Boolean = false,
    val room: WatchRoom? = null,
    val error: String? = null,
    val floatingReactions: List<WatchReaction> = emptyList(),
    /** Когда != null — переход к фильму с этим id. */
    val navigateToMovieId: Long? = null
)
