package com.belvetec.ang.ui.main

import com.belvetec.ang.util.YakPay

// Публичные данные подписки по её ссылке.
suspend fun loadYakSubPublic(subUrl: String): YakPay.SubPublic = YakPay.subPublic(subUrl)
