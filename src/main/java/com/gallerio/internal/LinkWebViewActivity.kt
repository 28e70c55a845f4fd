/*
 * Opens the address it is given in a Custom Tab and reports how the visit ended. An intent
 * carrying EXTRA_URI stores the address, and the first onResume opens the tab and sets
 * shouldBeClosed. The next onResume, after the tab is left, answers the pending action and
 * authorization listeners and finishes with RESULT_CANCELED. A redirect that arrives through
 * onNewIntent with EXTRA_CALLBACK goes to parseCallback instead. That method may clear token
 * storage, notify listeners or start PKCEActivity before the activity finishes.
 */
package com.gallerio.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.os.Bundle
import android.support.customtabs.CustomTabsIntent
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.util.Log
import com.gallerio.MoneytreeLink
import com.gallerio.MoneytreeLinkException
import com.gallerio.auth.InternalHandler
import com.gallerio.listener.Action
import com.gallerio.listener.Authorization
import org.chromium.customtabsclient.shared.CustomTabsHelper

internal class LinkWebViewActivity : AppCompatActivity() {
    companion object {
        /**
         * These are intent extra keys, and handleIntent checks EXTRA_CALLBACK before EXTRA_URI, so
         * a callback wins when both are present.
         */
        const val EXTRA_URI = "LinkWebViewActivity.RequestUri"
        const val EXTRA_CALLBACK = "LinkWebViewActivity.Callback"
        /**
         * Equal to the action of the intent that parseCallback returns for logout, delete_account
         * and revoke_app.
         */
        const val ACTION_CLOSE_WEBVIEW = "LinkWebViewActivity.CloseWebView"

        private const val TAG = "LinkWebViewActivity"
        /**
         * Key for the address, used both in saved instance state and in the RESULT_CANCELED result
         * intent.
         */
        const val RequestUri = "RequestUri"
    }

    /**
     * Stays false until onResume has launched the tab; once true, the next onResume reports and
     * finishes instead of launching again. It survives recreation through the saved state.
     */
    private var shouldBeClosed = false
    private var requestUri: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state is read before handleIntent, so an EXTRA_URI in the current intent overrides
        // the restored address.
        if (savedInstanceState != null) {
            requestUri = savedInstanceState.getString(RequestUri)
            shouldBeClosed = savedInstanceState.getBoolean("ShouldBeClosed", false)
        }
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        if (shouldBeClosed) {
            // The cast is nullable, so when pollLast yields null no action listener is told
            // anything.
            val actionListener = (InternalHandler.actionHandler.pollLast() as Action.OnCompletionListener?)
            if (actionListener != null) {
                // isAuthorizedPage decides between success and UNAUTHORIZED for both listeners
                // below.
                if (isAuthorizedPage()) {
                    actionListener.onSuccess()
                } else {
                    actionListener.onError(MoneytreeLinkException(MoneytreeLinkException.Error.UNAUTHORIZED))
                }
            }

            val requestTokenListener =
                (InternalHandler.authHandler.pollLast() as Authorization.OnCompletionListener?)
            if (requestTokenListener != null) {
                if (isAuthorizedPage()) {
                    // Success is reported only with a non-null access token; without a guest token
                    // this listener gets UNAUTHORIZED.
                    val accessToken = TokenStorage.shared.getGuestToken()?.accessToken
                    if (accessToken != null) {
                        requestTokenListener.onSuccess(accessToken)
                    } else {
                        requestTokenListener.onError(MoneytreeLinkException(MoneytreeLinkException.Error.UNAUTHORIZED))
                    }
                } else {
                    requestTokenListener.onError(MoneytreeLinkException(MoneytreeLinkException.Error.UNAUTHORIZED))
                }
            }
            // This branch always ends with RESULT_CANCELED plus the requested address, whatever
            // the listeners were told.
            val result = Intent().apply {
                putExtra(RequestUri, requestUri)
            }
            setResult(Activity.RESULT_CANCELED, result)
            finish()
            return
        }
        val requestUri = Uri.parse(requestUri)
        val customTabsIntent = CustomTabsIntent.Builder()
            .setShowTitle(true)
            .build()

        // A null result means no package was found to host the tab. The caller then gets
        // RESULT_CANCELED with the BROWSER_NOT_SUPPORTED name as the intent action.
        val packageName = CustomTabsHelper.getPackageNameToUse(applicationContext)
        if (packageName == null) {
            setResult(
                Activity.RESULT_CANCELED,
                Intent(MoneytreeLinkException.Error.BROWSER_NOT_SUPPORTED.name)
            )
            finish()
            return
        }
        // Pinning the package makes the tab open in the package chosen above.
        customTabsIntent.intent.setPackage(packageName)
        customTabsIntent.launchUrl(this, requestUri)
        Experimental.webActionListener?.onChromeOpened()
        overridePendingTransition(0, 0)
        // Set only after the launch, so the resume that follows the tab reaches the reporting
        // branch above.
        shouldBeClosed = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Reads the extra from the current intent, which handleIntent replaces via setIntent for
        // each EXTRA_URI intent.
        outState.putString(RequestUri, intent.getStringExtra(EXTRA_URI))
        outState.putBoolean("ShouldBeClosed", shouldBeClosed)
        super.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // 100 is the request code that parseCallback uses for PKCEActivity, and any result
            // from it simply closes this activity.
            100 -> {
                finish()
                return
            }
            else -> {
                // Other codes are only logged, and the activity stays open.
                Log.e(TAG, "Please report to us.", IllegalStateException("$requestCode was not an expected code."))
                return
            }
        }
    }

    override fun finish() {
        super.finish()
        // Runs after every finish, including those from handleIntent and onActivityResult, so
        // closing never animates.
        overridePendingTransition(0, 0)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return

        // A callback is handled and finished at once. A null or empty value still finishes, with
        // RESULT_CANCELED.
        if (intent.hasExtra(EXTRA_CALLBACK)) {
            val callback = intent.getStringExtra(EXTRA_CALLBACK)
            if (callback.isNullOrEmpty()) {
                Log.e(TAG, "Callback URL was missing.")
                setResult(Activity.RESULT_CANCELED)
            } else {
                val newIntent = parseCallback(callback)
                if (newIntent != null) {
                    setResult(Activity.RESULT_OK, newIntent)
                } else {
                    // parseCallback returned null, which happens when PKCE was started, for a
                    // non-closing action or for an unexpected URL. RESULT_OK then carries no data.
                    setResult(Activity.RESULT_OK)
                }
            }
            finish()
        } else if (intent.hasExtra(EXTRA_URI)) {
            // Keeps getIntent current for onSaveInstanceState.
            setIntent(intent)
            requestUri = intent.getStringExtra(EXTRA_URI)
        } else {
            // Finishes without setting any result.
            Log.e(TAG, "Please report to us.", IllegalStateException("No actionable intent was sent to this activity"))
            finish()
        }
    }

    private fun parseCallback(url: String): Intent? {
        // The sanitizer only reads the query, so a fragment is treated as one
        val callbackUrl = UrlQuerySanitizer(url.replace(oldValue = "#", newValue = "?"))
        // Example: ...#code=a&code_challenge=b&code_challenge_method=S256 goes to PKCEActivity
        // with the url before the # replacement. Any other code redirect is only logged. Both
        // cases return null.
        if (callbackUrl.hasParameter("code")) {
            if (callbackUrl.hasParameter("code_challenge") && callbackUrl.getValue("code_challenge_method") == "S256" ) {
                val intent = Intent(this, PKCEActivity::class.java).apply {
                    // These flags reuse a running PKCEActivity at the top instead of stacking
                    // another.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra("PKCE_URL_EXTRA", url)
                }
                startActivityForResult(intent, 100)
            }
            else {
                Log.e(TAG, "Please report to us.", IllegalStateException("redirect_uri should not set properly."))
            }
            return null
        }

        // magic_link_sent and close only report success; unknown action values do nothing and fall
        // through to return null.
        if (callbackUrl.hasParameter("action")) {
            when (callbackUrl.getValue("action")) {
                "magic_link_sent", "close" -> {
                    val listener =
                        InternalHandler.actionHandler.pollLast() as Action.OnCompletionListener?
                    if (listener != null) {
                        listener.onSuccess()
                    }
                }

                "logout", "delete_account", "revoke_app" -> {
                    // Any registered device token is unregistered before storage is cleared.
                    val registeredToken = DeviceToken.registeredToken
                    if (registeredToken != null) {
                        DeviceToken.unregister(
                            registeredToken,
                            MoneytreeLink.getInstance(),
                            MoneytreeLink.getInstance().configuration
                        )
                    }
                    TokenStorage.shared.clear()
                    // Only logout is broadcast locally, but all three actions return the close
                    // intent.
                    if (callbackUrl.getValue("action") == "logout") {
                        val intent = Intent().apply {
                            action = "MoneytreeLinkMobileClient_ACTION_LOGOUT"
                        }
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                    }
                    return Intent("LinkWebViewActivity.CloseWebView")
                }

                else -> {
                }
            }
        } else {
            // With neither code nor action, the error is FAILED_TO_GET_VALID_RESPONSE if a guest
            // token is stored and UNAUTHORIZED otherwise. Only the authorization listener hears
            // it.
            val error = if (TokenStorage.shared.getGuestToken() != null) {
                MoneytreeLinkException.Error.FAILED_TO_GET_VALID_RESPONSE
            } else {
                MoneytreeLinkException.Error.UNAUTHORIZED
            }
            val requestTokenListener =
                (InternalHandler.authHandler.pollLast() as Authorization.OnCompletionListener?)
            if (requestTokenListener != null) {
                requestTokenListener.onError(MoneytreeLinkException(error))
            }
            Log.e(TAG, "Get unexpected callback: $url. Closing...")
        }
        return null
    }

    /**
     * True for any address containing app/settings, or containing app/vault while a guest access
     * token is stored. For example, .../app/vault with no token gives false, and a null address
     * gives false.
     */
    private fun isAuthorizedPage(): Boolean {
        return requestUri?.let { uri ->
            uri.contains("app/settings") || (uri.contains("app/vault") && TokenStorage.shared.getGuestToken()?.accessToken != null)
        } ?: false
    }
}
