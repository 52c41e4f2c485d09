package com.example.phonepresentation.screen.main.pages.favorite

/**
 * `key` по умолчанию для items-блока: всегда `null`.
 */
internal object FavoriteNullKey : (Any?) -> Nothing? {
    /**
     * Null makes the grid fall back to its default index-based key.
     */
    override fun invoke(unused: Any?): Nothing? = null
}
