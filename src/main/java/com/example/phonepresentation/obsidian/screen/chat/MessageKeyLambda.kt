/*
 * Returns the key of the message at an index by applying key to items[index].
 */
package com.example.phonepresentation.obsidian.screen.chat

import com.example.domain.model.ChatMessage

class MessageKeyLambda(private val key: Function1<ChatMessage, Any>, private val items: List<ChatMessage>) :
    Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(this.items.get(index))
    }
}
