package com.example.phonepresentation.screen.main.pages.chat

class ChatMessageItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Looks up the content type of the item at this position; p2 must be a valid index.
     */
    override fun invoke(p1: Int) = contentType(items[p1])
}
