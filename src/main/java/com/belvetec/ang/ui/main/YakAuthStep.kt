package com.belvetec.ang.ui.main

/**
 * Steps of the auth flow; private, so usable only in this file.
 */
private enum class YakAuthStep { SignIn, Register, Reset, Code, NewPassword }
