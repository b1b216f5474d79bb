package com.belvetec.ang.ui.main

/**
 * Steps of the auth flow.
 */
internal enum class YakAuthStep { SignIn, Register, Reset, Code, NewPassword }
