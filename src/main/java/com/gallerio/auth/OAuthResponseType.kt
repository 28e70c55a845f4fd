/*
 * Maps each OAuth response type to its protocol string value.
 */
package com.gallerio.auth

enum class OAuthResponseType(val value: String) {
    Token("token"),
    Code("code")
}
