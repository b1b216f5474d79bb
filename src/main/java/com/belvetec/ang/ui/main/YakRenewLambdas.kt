/*
 * Defines top-level composable lambdas, each rendering one Text in a RowScope, so callers can pass
 * them as ready-made row content slots.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.belvetec.ang.R

// Button content lambdas shared by the renew screen.
val yakOpenBotLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.yak_open_bot)) }

val yakRetryLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.yak_retry)) }

/**
 * Uses titleLarge, the same style as the plus lambda, so both step symbols render at matching
 * size.
 */
val yakMinusLambda: @Composable RowScope.() -> Unit = {
    Text(
        text = "\u2212",
        style = MaterialTheme.typography.titleLarge,
    )
}

val yakPlusLambda: @Composable RowScope.() -> Unit = {
    Text(
        text = "+",
        style = MaterialTheme.typography.titleLarge,
    )
}

/**
 * stringResource resolves the label during composition, so the text follows the current locale.
 */
val yakDevicesFromRenewLambda: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.yak_devices_from_renew),
    )
}

val yakDevicesToRenewLambda: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.yak_devices_to_renew),
    )
}
