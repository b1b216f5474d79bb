/*
 * Three sign-in states: signed out, email still needed, signed in.
 */
package com.belvetec.ang.ui.main

internal enum class YakWelcome { SignedOut, NeedsEmail, SignedIn }
