/*
 * Carries one saga (configuration, saga kind, options and an ordered queue of actions) through
 * LinkWebActivity, travelling as an intent extra and surviving recreation through the saved
 * Bundle. startSaga packs a fresh context into the launch intent, createOrRestore rebuilds it in
 * the activity, and handleIntent stores any incoming callback URI on it. resume then either
 * processes that callback or uses chromeState to tell a first start from a return without a
 * result. The head of the actions list is the running action; finishAction removes it in place and
 * runs the next one, or signals saga completion and finishes the activity once the list is empty.
 */
package com.gallerio.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.os.Bundle
import android.os.Parcelable
import android.util.Base64
import android.util.Log
import androidx.core.content.edit
import com.gallerio.LinkError
import com.gallerio.LinkEvent
import com.gallerio.MoneytreeLink
import com.gallerio.MoneytreeLinkConfiguration
import com.gallerio.MoneytreeLinkException
import com.gallerio.MoneytreeLinkException.Companion.toException
import kotlinx.parcelize.Parcelize

@Parcelize
internal data class LinkSagaContext(
        val configuration: MoneytreeLinkConfiguration,
        val saga: LinkSaga,
        val options: LinkOptions = LinkOptions(),
        val actions: MutableList<LinkSagaAction> = mutableListOf(),
) : Parcelable {
    companion object {
        /**
         * Sends a callback URI back to LinkWebActivity as intent data, which handleIntent later
         * reads through dataString.
         */
        fun Context.continueSaga(callbackUri: String) {
            val intent = Intent(this, LinkWebActivity::class.java)
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
            // The callback is delivered as the intent data
            intent.data = Uri.parse(callbackUri)
            startActivity(intent)
        }

        fun Context.startSaga(
            configuration: MoneytreeLinkConfiguration,
            saga: LinkSaga,
            options: LinkOptions = LinkOptions(),
            actions: List<LinkSagaAction>,
        ) {
            Log.d(TAG, "Starting new saga...")
            // Saga metadata goes to TokenStorage before the activity is launched.
            TokenStorage.shared.pushSagaMetaData(saga)
            val intent = Intent(this, LinkWebActivity::class.java)
            intent.putExtra(
                "linkArgs:sagaContext",
                LinkSagaContext(configuration, saga, options, actions.toMutableList()),
            )
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
            startActivity(intent)
        }

        /**
         * A null bundle means a fresh launch: LinkWebSessionStarted is emitted and the context
         * comes from the extra, which may be absent. Otherwise the keys written by saveState are
         * read back, and a missing chrome state falls back to Closed.
         */
        fun createOrRestore(intent: Intent, savedInstanceState: Bundle?): LinkSagaContext? {
            return if (savedInstanceState == null) {
                Log.d(TAG, "New flow")
                InternalHandler.actionHandler.onEvent(LinkEvent.LinkWebSessionStarted)
                intent.getParcelableExtra("linkArgs:sagaContext")
            } else {
                val c = savedInstanceState.getParcelable<LinkSagaContext>(
                    "linkContext:context"
                )
                if (c !== null) {
                    val state = savedInstanceState.getString("linkContext:chromeState")
                    c.chromeState = state?.let { OpenClosedState.valueOf(it) } ?: OpenClosedState.Closed
                    c.callbackUri = savedInstanceState.getString("linkContext:callback")
                }
                Log.d(TAG, "sagaContext actions in onCreate after restore state : ${c?.actions}")
                c
            }
        }

        /**
         * With a live context the URI is only stored for resume to process, and false is returned.
         * Without one, the URI is interpreted directly, and true comes back only when handleAction
         * recognised its action.
         */
        fun handleIntent(activity: Activity, intent: Intent?, linkSagaContext: LinkSagaContext?): Boolean {
            val callbackUri = intent?.dataString
            if (callbackUri != null) {
                if (linkSagaContext !== null) {
                    linkSagaContext.callbackUri = callbackUri
                } else {
                    if (handleCallbackUri(activity, callbackUri)) return true
                }
            }
            return false
        }

        fun handleCallbackUri(activity: Activity, uri: String): Boolean {
            val sq = UrlQuerySanitizer(uri.replace("#", "?"))
            val actionId = sq.getValue("action")
            if (actionId != null) {
                return handleAction(activity, actionId, sq)
            }
            return false
        }

        /**
         * Returns true for every recognised actionId and false for any other. The "external"
         * branch returns true even for a bad URL, because invalidAction has already reported the
         * error and finished the activity.
         */
        fun handleAction(activity: Activity, actionId: String, params: UrlQuerySanitizer): Boolean {
            Log.d(TAG, "Handling default actionId: $actionId")
            return when (actionId) {
                "openMySettings" -> {
                    OpenMyAccountSettingsAction().action(
                        activity,
                        LinkSagaContext(
                            MoneytreeLink.instance.configuration,
                            LinkSaga.MyAccount,
                        ),
                    )
                    true
                }
                "openVault" -> {
                    val path = Uri.decode(params.getValue("path"))
                    // A path of just "?" or a blank one means no vault path; otherwise the part
                    // before the first "?" is kept, so "services?type=bank&x=1" gives "services".
                    val vaultPath = if (path == "?" || path.isNullOrBlank()) {
                        null
                    } else {
                        path.split("?").first()
                    }
                    // Uri.decode passes null through, so a missing path is parsed as an empty one.
                    val sq = UrlQuerySanitizer(path.orEmpty().replace("#", "?"))
                    Log.d(TAG, "Got action with params $vaultPath")
                    // These three keys become their own OpenVaultAction arguments, and every other
                    // pair is passed on as extra params; in the example above that leaves [("x",
                    // "1")]. This local params shadows the method parameter.
                    val excludedKeys = arrayOf("type", "group", "search")
                    val type = sq.getValue("type")
                    val group = sq.getValue("group")
                    val search = sq.getValue("search")
                    val params = sq.parameterList
                        .filter { !excludedKeys.contains(it.mParameter) }
                        .map { it.mParameter to it.mValue }
                    OpenVaultAction(vaultPath, params, type, group, search).action(
                        activity,
                        LinkSagaContext(
                            MoneytreeLink.instance.configuration,
                            LinkSaga.Vault,
                        ),
                    )
                    true
                }
                "external" -> {
                    val redirectUri = params.getValue("goto")
                    // `external` URLs are encoded Base64
                    val url = redirectUri?.let {
                        // Malformed Base64 makes decode throw IllegalArgumentException, which
                        // becomes null and takes the invalidAction branch below.
                        try {
                            Base64.decode(it.toByteArray(), Base64.DEFAULT).toString(
                                Charsets.UTF_8
                            )
                        } catch (e: IllegalArgumentException) {
                            null
                        }
                    }
                    val externalUri = url?.let { Uri.parse(it) }
                    // Only an http or https URI with a host is opened in an external viewer, and
                    // VaultClosed is emitted first.
                    if (externalUri != null && isWebUri(externalUri)) {
                        InternalHandler.actionHandler.onEvent(LinkEvent.VaultClosed)
                        activity.startActivity(Intent(Intent.ACTION_VIEW, externalUri))
                        true
                    } else {
                        invalidAction(activity) {
                            Log.e(TAG, "External OAuth redirect URI missing or malformed.")
                        }
                        true
                    }
                }
                "notify_external_oauth_completed" -> {
                    InternalHandler.actionHandler.onEvent(LinkEvent.ExternalOAuthAdded)
                    true
                }
                "close" -> {
                    // Clearing LinkKitRunning changes how a later logout is reported: the logout
                    // branch checks this flag to choose WebAppLogout or LoggedOut.
                    val prefs = activity.getSharedPreferences("MTLinkSDK", Context.MODE_PRIVATE)
                    prefs.edit {
                        remove("LinkKitRunning")
                    }
                    InternalHandler.actionHandler.onEvent(LinkEvent.LinkWebSessionFinished)
                    true
                }
                "revoke_app",
                "delete_account",
                "logout",
                -> {
                    // A stored FCM token is unregistered first. The event is chosen from the
                    // LinkKitRunning flag, and tokens are cleared only after the event is sent.
                    TokenStorage.shared.fcmToken?.let { fcmToken ->
                        MoneytreeLink.instance.unregisterFcmToken(fcmToken, null)
                    }
                    val prefs = activity.getSharedPreferences("MTLinkSDK", Context.MODE_PRIVATE)
                    if (prefs.getBoolean("LinkKitRunning", false)) {
                        InternalHandler.actionHandler.onEvent(LinkEvent.WebAppLogout)
                    } else {
                        InternalHandler.actionHandler.onEvent(LinkEvent.LoggedOut)
                    }
                    TokenStorage.shared.clearTokens()
                    true
                }
                "error" -> {
                    val e = LinkError.SERVER_ERROR.toException()
                    InternalHandler.actionHandler.onError(e)
                    true
                }
                else -> false
            }
        }

        private fun isWebUri(uri: Uri): Boolean {
            val scheme = uri.scheme?.lowercase()
            return (scheme == "https" || scheme == "http") && !uri.host.isNullOrBlank()
        }

        /**
         * Same order as finishWithError (error, caller block, session finished, finish), usable
         * when no context instance exists.
         */
        fun invalidAction(activity: Activity, block: () -> Unit) {
            InternalHandler.actionHandler.onError(LinkError.UNKNOWN_ERROR.toException())
            block()
            Log.d(TAG, "finish : End of flow")
            InternalHandler.actionHandler.onEvent(LinkEvent.LinkWebSessionFinished)
            activity.finish()
        }
    }

    /**
     * Stays Closed until the first resume runs the head action; a later resume with no callback
     * while Opened means the user came back without a result.
     */
    private var chromeState: OpenClosedState = OpenClosedState.Closed

    /**
     * Written by handleIntent and consumed once by resume, which clears it so the same callback is
     * not processed twice.
     */
    internal var callbackUri: String? = null
        set(newCallback) {
            Log.d(TAG, "newCallback : $newCallback")
            field = newCallback
        }

    internal fun preferences(context: Context): SharedPreferences {
        return context.getSharedPreferences("MTLinkSDK", Context.MODE_PRIVATE)
    }

    /**
     * Writes the three keys that createOrRestore reads back.
     */
    fun saveState(outState: Bundle) {
        outState.putParcelable("linkContext:context", this)
        outState.putString("linkContext:chromeState", chromeState.name)
        outState.putString("linkContext:callback", callbackUri)
    }

    fun resume(activity: Activity) {
        Log.d(
            TAG, "onResume : callback is $callbackUri. Saga actions are $actions"
        )
        val callback = callbackUri
        if (callback != null) {
            Log.d(TAG, "onResume : processingResponse with callback $callback")
            processCallback(activity, callback)
            callbackUri = null
        } else {
            if (chromeState === OpenClosedState.Opened) {
                // chrome tab was closed, but no callback, eg request was cancelled
                if (actions.isNotEmpty()) {
                    val hasMtToken = TokenStorage.shared.hasMoneytreeToken()
                    // A Vault saga with a Moneytree token counts as a normal close; any other saga
                    // counts as cancelled. No event is sent when the queue is already empty.
                    val event = if (saga == LinkSaga.Vault && hasMtToken) {
                        LinkEvent.VaultClosed
                    } else {
                        LinkEvent.RequestCancelled
                    }
                    InternalHandler.actionHandler.onEvent(event)
                }
                Log.d(TAG, "finish : End of flow")
                InternalHandler.actionHandler.onEvent(LinkEvent.LinkWebSessionFinished)
                activity.finish()
            } else {
                Log.d(TAG, "onResume : Start of flow")
                // chrome tab was just opened
                chromeState = OpenClosedState.Opened
                // runCurrentAction calls first() on the list; an empty list throws
                // NoSuchElementException, which the catch reports as UNKNOWN_ERROR.
                runCurrentAction(activity)
            }
        }
    }

    /**
     * Drops the finished head action and runs the next one. When none remain, a saga-specific
     * completion signal is sent, then LinkWebSessionFinished, then the activity finishes.
     */
    fun finishAction(activity: Activity) {
        actions.removeFirstOrNull()
        return if (actions.isNotEmpty()) {
            runCurrentAction(activity)
        } else {
            // signal completion of actions
            when (saga) {
                LinkSaga.Vault -> InternalHandler.actionHandler.onEvent(LinkEvent.VaultClosed)
                LinkSaga.Login -> InternalHandler.actionHandler.onAuthorized()
                LinkSaga.AuthPkce, LinkSaga.AuthCode -> {
                    // if no clientToken and no redirectUri then no callback return
                    val clientToken = TokenStorage.shared.clientToken
                    // For AuthPkce or AuthCode with neither a client token nor a redirect URI, the
                    // early return skips onAuthorized, LinkWebSessionFinished and activity.finish.
                    if (clientToken != null || configuration.redirectUri != null) {
                        InternalHandler.actionHandler.onAuthorized(clientToken)
                    } else {
                        return
                    }
                }
                LinkSaga.MyAccount -> InternalHandler.actionHandler.onEvent(LinkEvent.LinkWebSessionFinished)
                LinkSaga.LogOut -> InternalHandler.actionHandler.onEvent(LinkEvent.LoggedOut)
                else -> {}
            }
            Log.d(TAG, "finish : End of flow")
            InternalHandler.actionHandler.onEvent(LinkEvent.LinkWebSessionFinished)
            activity.finish()
        }
    }

    /**
     * Reports the error, runs the caller's block, then ends the session and finishes the activity,
     * in that order.
     */
    fun finishWithError(
        activity: Activity,
        linkError: MoneytreeLinkException,
        body: () -> Unit = {},
    ) {
        InternalHandler.actionHandler.onError(linkError)
        body()
        Log.d(TAG, "finish : End of flow")
        InternalHandler.actionHandler.onEvent(LinkEvent.LinkWebSessionFinished)
        activity.finish()
    }

    private fun runCurrentAction(activity: Activity) {
        try {
            // Any Throwable from the action, including one from an empty queue, is wrapped as an
            // "Unknown SDK request" and ends the saga with UNKNOWN_ERROR.
            actions.first().action(activity, this)
        } catch (e: Throwable) {
            finishWithError(
                activity,
                LinkError.UNKNOWN_ERROR.toException(
                    IllegalStateException("Unknown SDK request", e),
                ),
            )
        }
    }

    private fun processCallback(activity: Activity, data: String) {
        val sq = UrlQuerySanitizer(data.replace("#", "?"))
        // The action id is the explicit "action" value; failing that, "android_oauth" when a
        // "code" is present; failing that, the "error" value. For example "?code=abc" yields
        // "android_oauth".
        val actionId = sq.getValue("action")
            ?: if (sq.getValue("code") != null) {
                "android_oauth"
            } else {
                null
            }
            ?: sq.getValue("error")

        // Handle OAuth error first
        val oauthError = sq.getValue("error")
        // OAuth errors are checked before any action handling. For AuthPkce and AuthCode,
        // "access_denied" maps to CLIENT_SCOPES_DENIED; every other error or saga maps to
        // UNAUTHORIZED.
        if (oauthError != null) {
            val errorCode = when (saga) {
                LinkSaga.AuthPkce, LinkSaga.AuthCode -> {
                    if (oauthError == "access_denied") {
                        LinkError.CLIENT_SCOPES_DENIED
                    } else {
                        LinkError.UNAUTHORIZED
                    }
                }
                else -> LinkError.UNAUTHORIZED
            }
            finishWithError(activity, errorCode.toException()) {}
            return
        }

        if (actionId == null) {
            finishWithError(activity, LinkError.UNKNOWN_ERROR.toException()) {
                Log.e(
                    TAG, "Get unexpected callback: $data. Closing…",
                )
            }
            return
        }

        // When the head action is ConsumeMagicLinkAction, "close" skips the global close handling
        // and goes to that action's onResult instead.
        val isFinalLogoutAction = actionId == "close" && (actions.firstOrNull() is ConsumeMagicLinkAction)
        // A recognised action is handled globally, and the queue then moves on through
        // finishAction.
        if (!isFinalLogoutAction && handleAction(activity, actionId, sq)) {
            finishAction(activity)
            return
        }

        // Check for top-level action to run
        val action = actions.firstOrNull()
        // Unrecognised ids such as "android_oauth" go to the head action's onResult; if the queue
        // is empty, the callback is dropped.
        if (action != null) {
            action.onResult(activity, this)
            return
        }
        // Nothing else to do
    }
}
