package com.example.phonepresentation.obsidian.screen.favorites

internal object NoItemKey : Function1<Any?, Nothing?> {
    /**
     * Returns null for any argument, whatever its value or type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
