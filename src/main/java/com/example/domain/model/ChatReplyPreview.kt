/*
 * Summarizes a replied-to chat message, with an optional movie title.
 */
package com.example.domain.model

data class ChatReplyPreview(
    val id: Int,
    val displayName: String,
    val message: String,
    val movieTitle: String? = null,
)
