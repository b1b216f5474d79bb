/*
 * Lists three sheet modes; no behavior is attached to them here.
 */
package com.belvetec.ang.ui.main

internal enum class YakSheetMode { Tariffs, Devices, Unfreeze }
