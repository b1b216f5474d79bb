/*
 * Builds the main list from storage and runs imports. The UI state is one immutable MainUiState in
 * a StateFlow, changed only through update with copy, so the import flag, running flag and rows
 * can be written from different coroutines without losing fields. Rows are rebuilt from storage on
 * each reload, synchronously on the caller's thread.
 */
package com.belvetec.ang.ui.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.util.YakGroups
import com.belvetec.ang.util.YakPay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sealed, so the when in onAction covers every action without an else branch.
 */
sealed interface MainAction {
    /** A subscription URL or config text to import. */
    data class ImportBatchConfig(val text: String) : MainAction
}

/**
 * One list row; separator is true for configs that YakPay reports as separators, and the home tab
 * draws those as headers.
 */
data class ServerRowUiModel(
    val guid: String,
    val remarks: String,
    val testDelayMillis: Long = 0L,
    val separator: Boolean = false,
)

/**
 * importing is true while an import runs; isRunning mirrors LauncherManager.running.
 */
data class MainUiState(
    val rows: List<ServerRowUiModel> = emptyList(),
    val selectedGuid: String = "",
    val isRunning: Boolean = false,
    val isTesting: Boolean = false,
    val importing: Boolean = false,
)

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    init {
        reloadServerList()
        // Collecting on viewModelScope keeps isRunning in step with the shared flag until the view
        // model is cleared.
        viewModelScope.launch { LauncherManager.running.collect { r -> _uiState.update { it.copy(isRunning = r) } } }
    }

    /** Rows from the stored servers of the visible groups. */
    fun reloadServerList() {
        // Rows follow group order, oldest first, then each group's server order; groups A with s1,
        // s2 and B with s3 give s1, s2, s3. Servers whose config is gone are skipped, and each
        // group decodes every stored config once.
        val rows = YakGroups.visible(MmkvManager.decodeSubscriptions()).flatMap { sub ->
            MmkvManager.decodeServerList(sub.guid).mapNotNull { guid ->
                MmkvManager.decodeServerConfig(guid)?.let {
                    ServerRowUiModel(guid, it.remarks, separator = YakPay.isSeparatorConfig(it.json))
                }
            }
        }
        // The selection comes from storage and is empty when none is stored.
        _uiState.update { it.copy(rows = rows, selectedGuid = MmkvManager.getSelectServer().orEmpty()) }
    }

    fun pickServer(guid: String) {
        MmkvManager.setSelectServer(guid)
        _uiState.update { it.copy(selectedGuid = guid) }
    }

    fun onAction(action: MainAction) {
        when (action) {
            is MainAction.ImportBatchConfig -> viewModelScope.launch {
                // The flag turns on, the import runs on IO, the flag turns off, and only then are
                // rows reloaded on the main thread so the new servers appear.
                _uiState.update { it.copy(importing = true) }
                withContext(Dispatchers.IO) { SettingsManager.importBatchConfig(action.text) }
                _uiState.update { it.copy(importing = false) }
                reloadServerList()
            }
        }
    }
}
