/*
 * Gives every item the same null content type, whatever it receives.
 */
package com.example.phonepresentation.screen.main.pages.chat

object ChatMessageNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
