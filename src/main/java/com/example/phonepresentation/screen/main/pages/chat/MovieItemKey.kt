/*
 * Turns a row index into its movie item's key; the index must be valid.
 */
package com.example.phonepresentation.screen.main.pages.chat

class MovieItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
