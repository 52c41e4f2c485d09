/*
 * Returns null as the content type for every movie item, ignoring its input.
 */
package com.example.phonepresentation.screen.main.pages.chat

object MovieNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
