package com.gallerio

/**
 * The country site of the user; [toValue] is the `country` parameter sent to the server.
 */
enum class Region(private val value: String) {
    /**
     * The only region, and the default in LinkAuthOptions and its Builder.
     */
    JAPAN("jp");

    fun toValue(): String = value
}
