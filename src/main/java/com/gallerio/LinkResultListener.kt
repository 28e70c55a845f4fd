package com.gallerio

/**
 * Receives every [LinkResult] while it is registered with [MoneytreeLink.addOnLinkResult].
 */
fun interface LinkResultListener {
    /**
     * Called for every result, events included. As a fun interface it accepts a Kotlin lambda.
     */
    fun onResult(result: LinkResult)
}
