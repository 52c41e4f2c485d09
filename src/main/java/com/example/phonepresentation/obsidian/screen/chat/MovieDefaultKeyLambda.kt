package com.example.phonepresentation.obsidian.screen.chat

// Default content type of a list item: none
object MovieDefaultKeyLambda : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        // Never reads its argument, so every item, null included, gets null.
        return null
    }
}
