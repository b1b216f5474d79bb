/*
 * Holds one settings row: icon, label, optional subtitle and click action.
 */
package com.belvetec.ang.ui.main

internal data class YakSettingsItem(
    val icon: Int,
    val label: String,
    val sub: String? = null,
    val onClick: () -> Unit,
)
