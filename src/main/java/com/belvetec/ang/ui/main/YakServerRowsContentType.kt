package com.belvetec.ang.ui.main

// Default content type for the server rows: every row has the same (null) type.
object YakServerRowsContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
