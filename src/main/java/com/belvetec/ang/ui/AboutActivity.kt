/*
 * Shows the app name, the installed version name and a tappable licenses entry that opens a
 * dialog. The dialog's visibility is one remembered Compose flag: tapping the entry sets it and
 * both dismissing and confirming clear it, which recomposes the screen without the dialog. The
 * back icon finishes the activity instead of navigating, since this screen is its own activity.
 */
package com.belvetec.ang.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.ui.compose.AppTheme
import com.belvetec.ang.ui.main.YakMainScreenLambdas
import com.belvetec.ang.ui.main.YakUi

/** App name, version, and the open source licenses dialog. */
class AboutActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // versionName may be null, in which case an empty line is shown; it is read once per
        // creation, not per recomposition.
        val version = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        setContent {
            AppTheme {
                // remember keeps the flag across recompositions but not across recreation of the
                // activity, so a rotation closes an open dialog.
                var licenses by remember { mutableStateOf(false) }
                Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = ::finish, content = YakMainScreenLambdas.backIcon)
                        Text(stringResource(R.string.app_name), color = YakUi.text, style = MaterialTheme.typography.titleLarge)
                    }
                    Text(version, color = YakUi.muted)
                    // The whole row is clickable, and padding after clickable widens the touch
                    // target to the row's full height.
                    Text(
                        stringResource(R.string.title_oss_license),
                        modifier = Modifier.fillMaxWidth().clickable { licenses = true }.padding(vertical = 8.dp),
                        color = YakUi.text,
                    )
                }
                // The dialog exists only while the flag is true; closing it records nothing, so
                // the entry can be reopened any number of times.
                if (licenses) {
                    AlertDialog(
                        onDismissRequest = { licenses = false },
                        title = ossLicenseTitle,
                        text = licensesWebView,
                        confirmButton = { TextButton(onClick = { licenses = false }, content = okButtonText) },
                    )
                }
            }
        }
    }
}
