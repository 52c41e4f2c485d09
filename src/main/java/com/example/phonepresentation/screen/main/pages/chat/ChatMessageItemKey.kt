/*
 * Turns a row index into its item's key; the index must be valid.
 */
package com.example.phonepresentation.screen.main.pages.chat

class ChatMessageItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
