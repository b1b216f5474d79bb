/*
 * Turns an item-to-content-type function into an index lookup over the given list.
 */
package com.belvetec.ang.ui.main

internal class YakHomeTabItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
