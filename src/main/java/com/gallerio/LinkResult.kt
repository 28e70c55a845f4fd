/*
 * Closed set of link outcomes: authorization with a possibly null token, an event, or an error.
 */
package com.gallerio

sealed class LinkResult {

    class Authorized internal constructor(val token: ClientAccessToken?) : LinkResult()

    class Event internal constructor(val event: LinkEvent) : LinkResult()

    class Error internal constructor(val moneytreeLinkException: MoneytreeLinkException) : LinkResult()
}
