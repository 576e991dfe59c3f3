/*
 * Object that serves as a key function returning null for every item.
 */
package com.dallara.fgplayer

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
