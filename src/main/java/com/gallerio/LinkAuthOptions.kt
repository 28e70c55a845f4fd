/*
 * Builds LinkAuthOptions and wraps them as either an Authorize or an Onboarding request, each
 * holding a copy that carries the email. There are two entry points. Builder collects fields
 * through chained setters and requires an auth flow before building. The companion's create fixes
 * the options inside a Creator that can produce either request repeatedly.
 */
package com.gallerio

import androidx.annotation.Keep

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

@Keep
data class LinkAuthOptions internal constructor(
    val authFlow: LinkAuthFlow,
    val email: String = "",
    val region: Region = Region.JAPAN,
    val presentSignup: Boolean = false,
    val forceLogout: Boolean = false
) {
    @Keep
    class Builder {

        private var region: Region = Region.JAPAN
        private var presentSignup: Boolean = false
        private var forceLogout: Boolean = false
        /**
         * Stays null until auth is called, which is how build detects a missing flow.
         */
        private var authFlow: LinkAuthFlow? = null

        fun presentSignup(presentSignup: Boolean) =
            apply { this.presentSignup = presentSignup }

        fun forceLogout(forceLogout: Boolean) =
            apply { this.forceLogout = forceLogout }

        fun auth(authFlow: LinkAuthFlow) =
            apply { this.authFlow = authFlow }

        @JvmOverloads
        fun buildAuthorize(email: String? = null): Authorize {
            return Authorize.create(build(), email)
        }

        fun buildOnboarding(email: String): Onboarding {
            return Onboarding.create(email, build())
        }

        /**
         * No email is set here, so it stays empty until Authorize or Onboarding copies one in.
         */
        private fun build(): LinkAuthOptions {
            // requireNotNull throws IllegalArgumentException with this message when no flow was
            // given, so the !! below cannot fail.
            requireNotNull(authFlow) { "authFlow must be set." }
            return LinkAuthOptions(
                authFlow = authFlow!!,
                region = region,
                presentSignup = presentSignup,
                forceLogout = forceLogout
            )
        }
    }

    class Creator internal constructor(
        private val options: LinkAuthOptions
    ) {
        /**
         * Each call copies the stored options, so one Creator can build many requests with
         * different emails while its own options stay unchanged.
         */
        fun buildAuthorize(email: String? = null): Authorize = Authorize.create(options, email)

        fun buildOnboarding(email: String): Onboarding = Onboarding.create(email, options)
    }

    @Keep
    class Authorize private constructor(val options: LinkAuthOptions) {
        companion object {
            /**
             * copy leaves the passed options untouched; the new instance differs from them only in
             * email.
             */
            fun create(options: LinkAuthOptions, email: String? = null): Authorize {
                // a missing email is stored as an empty one
                return Authorize(options.copy(email = email ?: ""))
            }
        }
    }

    @Keep
    class Onboarding private constructor(val options: LinkAuthOptions) {
        companion object {
            fun create(email: String, options: LinkAuthOptions): Onboarding {
                // use the copied options with email here
                return Onboarding(options.copy(email = email))
            }
        }
    }

    @Keep
    companion object {
        fun create(
            authFlow: LinkAuthFlow,
            region: Region = Region.JAPAN,
            presentSignup: Boolean = false,
            forceLogout: Boolean = false
        ): Creator {
            val options = LinkAuthOptions(
                authFlow = authFlow,
                region = region,
                presentSignup = presentSignup,
                forceLogout = forceLogout
            )
            return Creator(options)
        }

        @JvmStatic
        fun builder() = Builder()
    }
}
