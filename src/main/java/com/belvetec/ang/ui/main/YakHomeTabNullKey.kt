/*
 * Key function that ignores its item and always returns null.
 */
package com.belvetec.ang.ui.main

internal object YakHomeTabNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
