/*
 * Holds composable lambdas as top-level values: a localized title, a WebView that renders a
 * license page bundled in the app's assets, and an OK label whose RowScope receiver lets it be
 * passed as button content.
 */
package com.belvetec.ang.ui

import android.webkit.WebView
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.belvetec.ang.R

val ossLicenseTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.title_oss_license))
}

val licensesWebView: @Composable () -> Unit = {
    AndroidView(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 300.dp),
        factory = { context ->
            WebView(context).apply {
                loadUrl("file:///android_asset/open_source_licenses.html")
            }
        }
    )
}

val okButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_ok))
}
