package com.example.domain.model

/**
 * Movie and reply fields are independent nullables; replyPreview can be null even when replyToId
 * is set.
 */
data class ChatMessage(
    val id: Int,
    val userId: Long,
    val displayName: String,
    val userGroup: Int,
    val message: String,
    val createdAt: String,
    /** Optional attached movie card. */
    val movieId: Long? = null,
    val movieTitle: String? = null,
    val moviePoster: String? = null,
    /** Optional reply reference. */
    val replyToId: Int? = null,
    /** Optional preview of the replied-to message. */
    val replyPreview: ChatReplyPreview? = null,
)
