package com.example.phonepresentation.obsidian.screen.chat

// Default content type of a list item: none
object MessageDefaultKeyLambda : Function1<Any?, Any?> {
    /**
     * Never reads its argument, so every item, null included, gets null.
     */
    override fun invoke(it: Any?): Any? {
        return null
    }
}
