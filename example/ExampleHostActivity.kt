/*
 * The listener registered in onCreate drives everything after signIn. An Authorized result starts
 * a token info request, Event results are only printed, and done turns true on the token info
 * answer or on an Error result, so a driver can poll that flag.
 */
package com.gallerio.example

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.gallerio.LinkAuthFlow
import com.gallerio.LinkAuthOptions
import com.gallerio.LinkEnvironment
import com.gallerio.LinkError
import com.gallerio.LinkResult
import com.gallerio.MoneytreeLink
import com.gallerio.MoneytreeLinkConfiguration
import com.gallerio.OnTokenInfoCallback
import com.gallerio.internal.model.TokenInfoResponse

/**
 * An example host app: it sets the SDK up, signs the user in with PKCE, then asks for token info,
 * printing each result it gets.
 */
class ExampleHostActivity : AppCompatActivity() {
    /**
     * Set in onCreate, so calling signIn before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var link: MoneytreeLink
    var done = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the window gets an AppCompat theme, which AppCompatActivity
        // requires.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat)
        super.onCreate(savedInstanceState)
        link = MoneytreeLink.init(
            this,
            MoneytreeLinkConfiguration("example-client-id", "guest_read", "gallerioapp://", LinkEnvironment.Staging)
        )
        link.addOnLinkResult(this) { result ->
            when (result) {
                is LinkResult.Authorized -> {
                    // The token is null when a flow yields no client token, as with the code grant
                    // flow.
                    println("Authorized: access token ${result.token?.accessToken}")
                    link.getTokenInfo(object : OnTokenInfoCallback {
                        override fun onSuccess(response: TokenInfoResponse) {
                            println("Token info: $response")
                            done = true
                        }

                        override fun onError(error: LinkError) {
                            println("Token info failed: $error")
                            done = true
                        }
                    })
                }
                is LinkResult.Event -> println("Event: ${result.event}")
                is LinkResult.Error -> println("Error: ${result.moneytreeLinkException.error}").also { done = true }
            }
        }
    }

    fun signIn() {
        link.authorize(this, LinkAuthOptions.builder().auth(LinkAuthFlow.Pkce()).buildAuthorize())
    }
}
