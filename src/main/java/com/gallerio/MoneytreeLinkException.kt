/*
 * An exception carrying a LinkError, with the error's name as its message, e.g. "UNAUTHORIZED".
 */
package com.gallerio

/**
 * The failure of a Link operation, holding its [LinkError].
 */
class MoneytreeLinkException(val error: LinkError, cause: Throwable? = null) :
    Exception(error.name, cause) {

    companion object {
        @JvmStatic
        fun toException(linkError: LinkError, cause: Throwable? = null) = MoneytreeLinkException(linkError, cause)

        /**
         * JvmName avoids a JVM signature clash with the toException above, which takes the same
         * parameters.
         */
        @JvmName("fromLinkError")
        fun LinkError.toException(cause: Throwable? = null) = MoneytreeLinkException(this, cause)
    }
}
