/*
 * Turns a per-item content-type function into one that looks up the item by its index in a fixed
 * list.
 */
package com.dallara.fgplayer

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
