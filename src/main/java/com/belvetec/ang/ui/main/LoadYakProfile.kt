package com.belvetec.ang.ui.main

import android.content.Context
import com.belvetec.ang.util.YakPay

// Профиль аккаунта.
suspend fun loadYakProfile(context: Context): YakPay.Profile = YakPay.profile(context)
