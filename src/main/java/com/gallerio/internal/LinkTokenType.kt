/*
 * Declares two token types; no behaviour is attached to them here.
 */
package com.gallerio.internal

internal enum class LinkTokenType {
    Guest,
    Moneytree,
}
