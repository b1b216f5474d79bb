/*
 * Result of an update check; the main screen shows latestVersion and opens downloadUrl.
 */
package com.belvetec.ang.dto

data class CheckUpdateResult(
    val hasUpdate: Boolean,
    val latestVersion: String? = null,
    val releaseNotes: String? = null,
    val downloadUrl: String? = null,
)
