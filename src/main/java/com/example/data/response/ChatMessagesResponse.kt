/*
 * Holds decoded chat messages; an absent messages field decodes to an empty list.
 */
package com.example.data.response

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessagesResponse(
    val messages: List<ChatMessageResponse> = emptyList()
)
