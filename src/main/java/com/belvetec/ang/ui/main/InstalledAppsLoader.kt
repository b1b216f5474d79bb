/*
 * Builds the app list from every installed application except one hardcoded package name, labelled
 * by its display name and sorted case-insensitively.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import android.content.pm.PackageManager

/** Lists installed apps other than this one, sorted by name. */
internal suspend fun loadInstalledApps(context: Context): List<YakApp> {
    val pm = context.packageManager
    // The third YakApp argument is true for packages without a launch intent; sorting by lowercase
    // puts "apple" before "Banana".
    return pm.getInstalledApplications(PackageManager.GET_META_DATA)
        .filterNot { it.packageName == "online.yakvpn.android" }
        .map { info ->
            YakApp(
                name = info.loadLabel(pm).toString(),
                pkg = info.packageName,
                pm.getLaunchIntentForPackage(info.packageName) == null,
            )
        }
        .sortedBy { it.name.lowercase() }
}
