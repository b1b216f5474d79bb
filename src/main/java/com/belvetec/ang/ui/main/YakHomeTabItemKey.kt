/*
 * Maps an index to its item's key via the supplied key function.
 */
package com.belvetec.ang.ui.main

internal class YakHomeTabItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
