/*
 * Composable lambdas supplying a localized title and two button labels, whose RowScope receivers
 * let them be passed as button content.
 */
package com.belvetec.ang.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R

val deeplinkTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.yak_deeplink_title))
}

val addDeeplinkButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.yak_deeplink_add))
}

/**
 * Uses the platform's built-in cancel string, not an app resource.
 */
val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(android.R.string.cancel))
}
