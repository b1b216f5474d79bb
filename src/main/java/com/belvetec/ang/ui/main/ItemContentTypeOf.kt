package com.belvetec.ang.ui.main

/** Content-type provider implementation for one lazy list snapshot. */
private class ItemContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Indexes the list captured at construction, so it must stay in range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
