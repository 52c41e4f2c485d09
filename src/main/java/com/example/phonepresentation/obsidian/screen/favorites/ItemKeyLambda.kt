/*
 * Maps a grid index to its item's key by calling key on items[index].
 */
package com.example.phonepresentation.obsidian.screen.favorites

internal class ItemKeyLambda(
    val key: (item: Any) -> Any,
    val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
