/*
 * Turns a per-item key function into one that takes a list index.
 */
package com.dallara.fgplayer

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
