package com.belvetec.ang.ui.main

/** Default per-item content type, always null. */
private object DefaultItemContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null value, so all share one type.
     */
    override fun invoke(value: Any?): Any? = null
}
