package com.belvetec.ang.ui.main

/** Key provider implementation for one lazy list snapshot. */
private class ItemKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must fall within the captured list, or this throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
