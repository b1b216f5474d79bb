/*
 * Application entry point: on each process start it initializes MMKV storage before the group-name
 * migration, which reads that storage, and it gives WorkManager a default configuration.
 */
package com.belvetec.ang

import android.app.Application
import androidx.work.Configuration
import com.belvetec.ang.util.YakGroups
import com.tencent.mmkv.MMKV

class AngApplication : Application(), Configuration.Provider {
    // WorkManager starts on demand from this configuration (library manifests are not merged).
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        YakGroups.migrateImportedNames()
    }
}
