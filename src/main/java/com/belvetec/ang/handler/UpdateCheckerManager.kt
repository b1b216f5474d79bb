package com.belvetec.ang.handler

import com.belvetec.ang.dto.CheckUpdateResult
import com.belvetec.ang.dto.UrlContentRequest
import com.belvetec.ang.util.HttpUtil
import com.belvetec.ang.util.LogUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException

object UpdateCheckerManager {
    // Manifest describing the latest available release.
    private const val MANIFEST_URL = "https://updates.example/download/android.json"
    // A set value points the check at another manifest address.
    const val KEY_MANIFEST_URL = "yak_update_manifest_url"

    suspend fun checkForUpdate(includePreRelease: Boolean = false): CheckUpdateResult = withContext(Dispatchers.IO) {
        // No response throws IOException to the caller instead of returning a no-update result.
        val response = HttpUtil.getUrlContent(UrlContentRequest(MmkvManager.decodeSettingsString(KEY_MANIFEST_URL)?.takeIf { it.isNotBlank() } ?: MANIFEST_URL, 8000))
            ?: throw IOException("update manifest unavailable")
        val json = JSONObject(response)
        // Only the last six digits are compared, so 2001000781 becomes 781. A missing versionCode
        // gives 0, which never counts as newer.
        val remoteCode = json.optInt("versionCode") % 1000000
        val downloadUrl = json.optString("url")
        // Only report an update when the remote versionCode is newer than the
        // installed build (780), and only for a download URL on our own host.
        val trustedUrl = downloadUrl.startsWith("https://updates.example/")
        if (remoteCode <= 780 || !trustedUrl) {
            return@withContext CheckUpdateResult(false)
        }
        val latestVersion = json.optString("version")
        LogUtil.i("app.example.android", "App update: $latestVersion (current 1.0.32)")
        CheckUpdateResult(true, latestVersion, json.optString("notes"), downloadUrl)
    }
}
