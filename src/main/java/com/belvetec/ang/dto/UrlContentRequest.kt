package com.belvetec.ang.dto

/** A GET of [url]; [timeout] in milliseconds for connect and read. */
data class UrlContentRequest(val url: String, val timeout: Int)
