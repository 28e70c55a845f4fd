/*
 * Two auth actions, each paired with its lowercase string value.
 */
package com.gallerio.internal

internal enum class AuthAction(val value: String) {
    SignUp("signup"),
    Login("login")
}
