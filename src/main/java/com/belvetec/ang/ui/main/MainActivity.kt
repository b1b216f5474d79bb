/*
 * Hosts the main Compose screen with a MainViewModel that survives rotation. Notification intents
 * are handled both in onCreate and in onNewIntent, so a tap also reaches an instance that is
 * already running. The server list reloads on every resume, which picks up imports made while the
 * screen was hidden, such as those from UrlSchemeActivity.
 */
package com.belvetec.ang.ui.main

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.belvetec.ang.ui.compose.AppTheme
import com.belvetec.ang.util.YakNotifier

class MainActivity : ComponentActivity() {
    private val mainViewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        YakNotifier.schedule(this)
        YakNotifier.handleIntent(intent)
        setContent {
            AppTheme {
                YakMainScreen(mainViewModel)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        YakNotifier.handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        mainViewModel.reloadServerList()
    }
}
