package com.example.phonepresentation.screen.main.pages.chat

class ChatMessageItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Looks up the content type of the item at this position; the index must be valid.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
