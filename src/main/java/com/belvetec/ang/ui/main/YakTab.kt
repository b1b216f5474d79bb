/*
 * Pairs each of the three tabs with a drawable icon and a string label.
 */
package com.belvetec.ang.ui.main

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.belvetec.ang.R

/**
 * Both fields are Android resource ids, as the annotations require.
 */
internal enum class YakTab(
    @DrawableRes val icon: Int,
    @StringRes val label: Int,
) {
    Home(R.drawable.ic_yak_home_24dp, R.string.yak_tab_home),
    Subscription(R.drawable.ic_subscriptions_24dp, R.string.yak_tab_subscription),
    Settings(R.drawable.ic_settings_24dp, R.string.yak_tab_settings),
}
