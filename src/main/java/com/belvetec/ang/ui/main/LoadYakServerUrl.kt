package com.belvetec.ang.ui.main

import com.belvetec.ang.util.YakPay

// Ссылка подписки устройства по его HWID.
suspend fun loadYakServerUrl(hwid: String): String? = YakPay.device(hwid).subscriptionUrl
