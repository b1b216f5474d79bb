package com.belvetec.ang.util

import com.belvetec.ang.dto.UrlContentRequest
import java.net.IDN
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

object HttpUtil {
    private val http = OkHttpClient()

    /** [url] with its host in ASCII (punycode), so the same address is stored under one key. */
    fun toIdnUrl(url: String): String {
        val host = runCatching { URL(url.trim()).host }.getOrNull() ?: return url
        val ascii = runCatching { IDN.toASCII(host, IDN.ALLOW_UNASSIGNED) }.getOrNull() ?: return url
        return if (ascii == host) url else url.replaceFirst(host, ascii)
    }

    /** The body of a successful GET, or null. */
    fun getUrlContent(request: UrlContentRequest): String? = getUrlContentWithUserInfo(request)?.first

    /** The body of a successful GET and its `subscription-userinfo` header, or null. */
    fun getUrlContentWithUserInfo(request: UrlContentRequest): Pair<String, String?>? = try {
        val client = http.newBuilder()
            .connectTimeout(request.timeout.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(request.timeout.toLong(), TimeUnit.MILLISECONDS)
            .callTimeout(request.timeout.toLong(), TimeUnit.MILLISECONDS)
            .build()
        client.newCall(Request.Builder().url(toIdnUrl(request.url)).build()).execute().use { resp ->
            if (resp.isSuccessful) resp.body!!.string() to resp.header(YakSubscriptionInfo.HEADER) else null
        }
    } catch (e: Exception) {
        LogUtil.w("online.yakvpn.android", "GET ${request.url} failed: ${e.message}")
        null
    }
}
