/*
 * Returns contentType applied to the message at items[index], and an index outside the list
 * throws.
 */
package com.example.phonepresentation.obsidian.screen.chat

import com.example.domain.model.ChatMessage

class MessageContentTypeLambda(private val contentType: Function1<ChatMessage, Any?>, private val items: List<ChatMessage>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(this.items.get(index))
    }

}
