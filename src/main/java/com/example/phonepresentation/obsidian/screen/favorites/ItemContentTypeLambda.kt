/*
 * Maps a grid index to its item's content type via items[index].
 */
package com.example.phonepresentation.obsidian.screen.favorites

internal class ItemContentTypeLambda(
    val contentType: (item: Any) -> Any,
    val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = contentType.invoke(items[index])
}
