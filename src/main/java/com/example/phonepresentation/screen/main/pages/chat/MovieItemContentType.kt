package com.example.phonepresentation.screen.main.pages.chat

class MovieItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Looks up the content type of the item at this position; p1 must be a valid index.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
