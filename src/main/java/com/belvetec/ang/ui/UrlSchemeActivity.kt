/*
 * Handles incoming app links by reading their url query parameter: only an http or https value
 * leads to a confirmation dialog, and anything else goes straight to the main screen. Confirming
 * runs the import on the IO dispatcher and then opens the main screen, where the new group appears
 * on resume; dismissing or cancelling finishes without importing.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.ui.compose.AppTheme
import com.belvetec.ang.ui.main.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's `vpnapp` links: one that carries a subscription URL (its `url` parameter) asks before
 * importing it; any other, such as the payment return link, just opens the app.
 */
class UrlSchemeActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent?.data?.getQueryParameter("url")?.takeIf { it.startsWith("http://") || it.startsWith("https://") }
        if (url == null) {
            openMain()
            return
        }
        setContent {
            AppTheme {
                AlertDialog(
                    onDismissRequest = ::finish,
                    title = deeplinkTitle,
                    text = { Text(url) },
                    confirmButton = {
                        TextButton(onClick = {
                            lifecycleScope.launch {
                                // The import runs to completion before openMain; the coroutine
                                // belongs to lifecycleScope, so it is cancelled if the activity is
                                // destroyed first.
                                withContext(Dispatchers.IO) { SettingsManager.importBatchConfig(url) }
                                openMain()
                            }
                        }, content = addDeeplinkButtonText)
                    },
                    dismissButton = { TextButton(onClick = ::finish, content = cancelButtonText) },
                )
            }
        }
    }

    private fun openMain() {
        // NEW_TASK lets the start work from this link-launched activity, and CLEAR_TOP removes
        // activities above an existing MainActivity so the main screen ends up on top.
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }
}
