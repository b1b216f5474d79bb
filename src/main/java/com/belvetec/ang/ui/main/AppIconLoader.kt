/*
 * Fills a produceState value with an app's icon, fetched from the package manager and drawn into a
 * 96 by 96 bitmap on the IO dispatcher.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads a row icon off the main thread. */
internal suspend fun ProduceStateScope<ImageBitmap?>.loadAppIcon(context: Context, app: YakApp) {
    value = withContext(Dispatchers.IO) {
        // A failed lookup or conversion leaves the value null instead of throwing.
        runCatching {
            context.packageManager.getApplicationIcon(app.pkg)
                .toBitmap(96, 96)
                .asImageBitmap()
        }.getOrNull()
    }
}
