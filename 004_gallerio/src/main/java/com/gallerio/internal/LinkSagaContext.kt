/*
 * Holds the state of one web-based link flow (a "saga") running in LinkWebActivity: the
 * configuration, the saga kind, options and an ordered queue of actions. startSaga records saga
 * metadata and launches the activity with this context as an intent extra. createOrRestore
 * rebuilds the context from that extra or from a saved bundle, and saveState writes it back. On
 * each resume the context does one of three things: it processes a pending callback URI, runs the
 * head action on the first resume, or ends the flow when the browser was already opened and no
 * callback came. Callback ids go through handleAction, finishAction pops the queue, and all
 * outcomes are reported through actionHandler.
 */
package com.gallerio.internal

import sdk.chrome.state.ChromeState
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
import com.gallerio.LinkError
import com.gallerio.LinkEvent
import com.gallerio.MoneytreeLink
import com.gallerio.MoneytreeLinkConfiguration
import com.gallerio.MoneytreeLinkException
import com.gallerio.MoneytreeLinkException.Companion.toException
import com.gallerio.internal.InternalHandler.actionHandler
import kotlinx.parcelize.Parcelize

/**
 * Parcelable so the context, including its pending action list, can travel in an intent extra and
 * a saved-state bundle. Parcelize serializes only primary-constructor properties, which is why
 * saveState stores chromeState and callbackUri separately.
 */
@Parcelize
internal data class LinkSagaContext(
    val configuration: MoneytreeLinkConfiguration,
    val saga: LinkSaga,
    val options: LinkOptions = LinkOptions(),
    val actions: MutableList<LinkSagaAction> = mutableListOf()
) : Parcelable {

    /**
     * Stays Closed until the first resume opens the flow. A resume seen while Opened with no
     * callback means the user came back from the browser without a redirect.
     */
    private var chromeState: ChromeState = ChromeState.Closed

    /**
     * Set by handleIntent when a redirect arrives while this context already exists, then consumed
     * and cleared on the next resume.
     */
    internal var callbackUri: String? = null
        set(newCallback) {
            // Only whether the value is null gets logged, never the URI itself.
            Log.v("LinkSagaContext", "newCallback : ${if (newCallback == null) "null" else "<redacted>"}")
            field = newCallback
        }

    /**
     * Must stay in step with createOrRestore, which reads the same three keys; chromeState is
     * stored by enum name and parsed back with valueOf.
     */
    internal fun saveState(outState: Bundle) {
        outState.putParcelable("linkContext:context", this)
        outState.putString("linkContext:chromeState", chromeState.name)
        outState.putString("linkContext:callback", callbackUri)
    }

    /**
     * The order of checks matters: a pending callback wins over the chromeState check, so a
     * redirect is processed rather than treated as a cancellation.
     */
    internal fun resume(activity: Activity) {
        Log.d(
            "LinkSagaContext",
            "onResume : callback is ${if (callbackUri == null) "null" else "<redacted>"}. Saga actions are $actions"
        )

        if (callbackUri != null) {
            Log.d("LinkSagaContext", "onResume : processingResponse with callback")

            processCallback(activity, callbackUri.orEmpty())
            // Cleared after processing so a later resume does not process the same redirect again.
            callbackUri = null

            return
        }

        // Opened with no callback means the browser was left without a redirect. With actions
        // still queued, a Vault saga with a stored token reports VaultClosed and every other case
        // reports RequestCancelled. An empty queue just ends the flow.
        if (chromeState == ChromeState.Opened) {
            if (actions.isEmpty().not()) {
                val hasMoneytreeToken = TokenStorage.shared.hasMoneytreeToken()
                if (saga == LinkSaga.Vault && hasMoneytreeToken) {
                    actionHandler.onEvent(LinkEvent.VaultClosed)
                } else {
                    actionHandler.onEvent(LinkEvent.RequestCancelled)
                }
            }
            finishFlow(activity)
        } else {
            Log.d("LinkSagaContext", "onResume : Start of flow")

            // Marked Opened before the first action runs, so the resume after the browser returns
            // takes the branch above.
            chromeState = ChromeState.Opened
            runFirstAction(activity)
        }
    }

    /**
     * Removes the completed head action; if more remain, the next one runs and the flow stays
     * open. Only an emptied queue reports the saga's outcome, for example LoggedOut for Logout,
     * and then calls finishFlow.
     */
    internal fun finishAction(activity: Activity) {
        // removeFirstOrNull makes this a no-op on an already empty queue instead of throwing.
        actions.removeFirstOrNull()

        if (actions.isEmpty().not()) {
            runFirstAction(activity)

            return
        }

        when (saga) {
            LinkSaga.Authorize -> {
                actionHandler.onAuthorized()
            }
            LinkSaga.AuthCode, LinkSaga.AuthPkce -> {
                val clientToken = TokenStorage.shared.clientToken

                // With neither a client token nor a configured redirect URI, nothing is reported
                // and the return skips finishFlow, leaving the activity running.
                if (clientToken != null || configuration.redirectUri != null) {
                    actionHandler.onAuthorized(clientToken)
                } else {
                    return
                }
            }
            LinkSaga.MyAccount -> {
                actionHandler.onEvent(LinkEvent.LinkWebSessionFinished)
            }
            LinkSaga.Vault -> {
                actionHandler.onEvent(LinkEvent.VaultClosed)
            }
            LinkSaga.Logout -> {
                actionHandler.onEvent(LinkEvent.LoggedOut)
            }
            else -> {
            }
        }

        finishFlow(activity)
    }

    /**
     * Reports the error, runs the caller's body after onError but before the activity finishes,
     * then ends the flow.
     */
    inline fun finishWithError(
        activity: Activity,
        linkError: MoneytreeLinkException,
        body: () -> Unit = {}
    ) {
        actionHandler.onError(linkError)

        body()

        finishFlow(activity)
    }

    /**
     * The same preferences file that handleAction reads for the LinkKitRunning flag.
     */
    internal fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("MTLinkSDK", Context.MODE_PRIVATE)

    internal companion object {

        // Without saved state this is a fresh start: it emits LinkWebSessionStarted and reads the
        // extra written by startSaga. With saved state it restores the parcel and re-applies the
        // two fields Parcelize skips; a missing chrome state defaults to Closed. Returns null when
        // neither source holds a context.
        internal fun createOrRestore(intent: Intent, savedInstanceState: Bundle?): LinkSagaContext? {
            val sagaContext = if (savedInstanceState == null) {
                Log.d("LinkSagaContext", "New flow")
                actionHandler.onEvent(LinkEvent.LinkWebSessionStarted)

                intent.getParcelableExtra<LinkSagaContext>("linkArgs:sagaContext")
            } else {
                savedInstanceState.getParcelable<LinkSagaContext>("linkContext:context")?.also { sagaContext ->
                    sagaContext.chromeState =
                        savedInstanceState.getString("linkContext:chromeState")
                            ?.let(ChromeState::valueOf) ?: ChromeState.Closed
                    sagaContext.callbackUri = savedInstanceState.getString("linkContext:callback")
                }.also { sagaContext ->
                    Log.d("LinkSagaContext", "sagaContext actions in onCreate after restore state : ${sagaContext?.actions}")
                }
            }

            return sagaContext
        }

        // Relaunches LinkWebActivity with the callback as the intent's data. NEW_TASK allows
        // starting from a non-activity Context, and CLEAR_TOP targets an existing instance of the
        // activity if one is on the stack.
        internal fun Context.continueSaga(callbackUri: String) {
            val callbackIntentConfigurer: Intent.() -> Unit = {
                data = Uri.parse(callbackUri)
            }

            startActivity(
                Intent(this, LinkWebActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .apply(callbackIntentConfigurer)
            )
        }

        // Saga metadata is pushed to TokenStorage before launch. The new context gets a mutable
        // copy of actions, so later removals never touch the caller's list.
        internal fun Context.startSaga(
            configuration: MoneytreeLinkConfiguration,
            saga: LinkSaga,
            options: LinkOptions = LinkOptions(),
            actions: List<LinkSagaAction>
        ) {
            Log.d("LinkSagaContext", "Starting new saga...")

            TokenStorage.shared.pushSagaMetaData(saga)

            val sagaIntentConfigurer: Intent.() -> Unit = {
                putExtra(
                    "linkArgs:sagaContext",
                    LinkSagaContext(configuration, saga, options, actions.toMutableList())
                )
            }

            startActivity(
                Intent(this, LinkWebActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .apply(sagaIntentConfigurer)
            )
        }

        /**
         * Returns whether the intent was handled (and no further processing required)
         * or not (and saga context created).
         */
        internal fun handleIntent(
            activity: Activity,
            intent: Intent?,
            sagaContext: LinkSagaContext?,
        ): Boolean {
            // Returns true only when no context exists and handleUri handled the URI. Storing a
            // callback on a running context returns false.
            var result = false
            val callback = intent?.dataString

            if (intent != null && callback != null) {
                if (sagaContext != null) {
                    // We are already running.
                    sagaContext.callbackUri = callback
                } else {
                    result = handleUri(activity, callback)
                }
            }

            return result
        }

        internal fun handleUri(activity: Activity, uri: String): Boolean {
            val query = UrlQuerySanitizer(uri.replace("#", "?"))
            val action = query.getValue("action")

            // A URI with no action parameter, or an id handleAction does not know, counts as not
            // handled.
            return action?.let { actionId -> handleAction(activity, actionId, query) } ?: false
        }

        private fun handleAction(
            activity: Activity,
            actionId: String,
            params: UrlQuerySanitizer
        ): Boolean {
            Log.d("LinkSagaContext", "Handling default actionId: $actionId")

            var result = false

            // Each known id sets result to true. Unknown ids leave it false, which lets
            // processCallback fall back to the head action's onResult.
            when (actionId) {
                "logout", "delete_account", "revoke_app" -> {
                    TokenStorage.shared.fcmToken?.let { token ->
                        MoneytreeLink.instance.unregisterFcmToken(token, null)
                    }
                    // The LinkKitRunning flag picks WebAppLogout over LoggedOut; tokens are
                    // cleared afterwards in both cases.
                    if (activity.getSharedPreferences("MTLinkSDK", Context.MODE_PRIVATE).getBoolean("LinkKitRunning", false)) {
                        actionHandler.onEvent(LinkEvent.WebAppLogout)
                    }
                    else {
                        actionHandler.onEvent(LinkEvent.LoggedOut)
                    }

                    TokenStorage.shared.clearTokens()

                    result = true
                }
                "close" -> {
                    // Removes the LinkKitRunning flag; apply writes the change asynchronously.
                    with(activity.getSharedPreferences("MTLinkSDK", Context.MODE_PRIVATE).edit()) {
                        remove("LinkKitRunning")
                        apply()
                    }

                    actionHandler.onEvent(LinkEvent.LinkWebSessionFinished)

                    result = true
                }
                "notify_external_oauth_completed" -> {
                    actionHandler.onEvent(LinkEvent.ExternalOAuthAdded)

                    result = true
                }
                "openMySettings" -> {
                    // Opens the settings flow with a fresh MyAccount context built from the shared
                    // configuration, apart from any running context.
                    LinkSagaContext(
                        MoneytreeLink.instance.configuration,
                        LinkSaga.MyAccount,
                    ).also { sagaContext ->
                        OpenMyAccountSettingsAction().action(activity, sagaContext)
                    }

                    result = true
                }
                "openVault" -> {
                    // The path is URL-decoded. A blank value or a bare "?" means no path;
                    // otherwise only the part before the first '?' is kept, e.g. "accounts?type=x"
                    // gives "accounts".
                    val rawPath = Uri.decode(params.getValue("path").orEmpty())
                    val path = if (rawPath == "?" || rawPath.isBlank()) null else rawPath.split("?")
                        .first()
                    // The same decoded value is parsed again for its query: type, group and search
                    // are pulled out, and every other parameter is passed on as name/value pairs.
                    val sanitizedPath = UrlQuerySanitizer(rawPath.replace("#", "?"))
                    Log.d("LinkSagaContext", "Got action with params $path")

                    val excludedParams = arrayOf("type", "group", "search")
                    val type = sanitizedPath.getValue("type")
                    val group = sanitizedPath.getValue("group")
                    val search = sanitizedPath.getValue("search")
                    val queryParams = sanitizedPath.parameterList
                        .filter { it.mParameter !in excludedParams }
                        .map { it.mParameter to it.mValue }

                    OpenVaultAction(
                        path,
                        queryParams,
                        type,
                        group,
                        search
                    ).also { action ->
                        LinkSagaContext(
                            MoneytreeLink.instance.configuration,
                            LinkSaga.Vault
                        ).also { sagaContext ->

                            action.action(activity, sagaContext)
                        }
                    }

                    result = true
                }
                "external" -> {
                    // Without goto, an error is reported and the flow ends; returning true still
                    // marks the id as handled.
                    val rawPath = params.getValue("goto") ?: run {
                        actionHandler.onError(LinkError.UNKNOWN_ERROR.toException())
                        Log.e("LinkSagaContext", "External OAuth redirect URI missing or malformed.")

                        finishFlow(activity)
                        return true
                    }
                    // goto carries a Base64-encoded URI, which is decoded and opened with
                    // ACTION_VIEW after VaultClosed is reported.
                    val decodedPath =
                        String(Base64.decode(rawPath.toByteArray(), Base64.DEFAULT))
                    Intent(Intent.ACTION_VIEW, Uri.parse(decodedPath)).let { intent ->
                        actionHandler.onEvent(LinkEvent.VaultClosed)
                        activity.startActivity(intent)
                    }

                    result = true
                }
                "error" -> {
                    // Reports a server error without finishing here; from processCallback, a
                    // handled id leads to finishAction.
                    val exception = LinkError.SERVER_ERROR.toException()

                    actionHandler.onError(exception)

                    result = true
                }
            }

            return result
        }

        // Same shape as finishWithError, but always reports UNKNOWN_ERROR.
        inline fun invalidAction(activity: Activity, body: () -> Unit) {
            actionHandler.onError(LinkError.UNKNOWN_ERROR.toException())

            body()

            finishFlow(activity)
        }

        // Every route that ends the flow passes through here, so LinkWebSessionFinished is emitted
        // before the activity finishes.
        private fun finishFlow(activity: Activity) {
            Log.d("LinkSagaContext", "finish : End of flow")
            actionHandler.onEvent(LinkEvent.LinkWebSessionFinished)
            activity.finish()
        }
    }

    /**
     * first() throws on an empty queue. That exception, or any thrown by the action, is wrapped as
     * UNKNOWN_ERROR and ends the flow.
     */
    fun runFirstAction(activity: Activity) {
        try {
            actions.first().action(activity, this)
        } catch (t: Throwable) {
            val e = LinkError.UNKNOWN_ERROR.toException(
                IllegalStateException("Unknown SDK request", t)
            )
            actionHandler.onError(e)

            finishFlow(activity)
        }
    }

    private fun processCallback(activity: Activity, data: String) {
         // Uses the same '#' to '?' rewrite as handleUri, so fragment redirects parse too.
         with(UrlQuerySanitizer(data.replace("#", "?"))) {
             val errorCode = getValue("error")

             if (errorCode != null) {
                 // access_denied in an AuthCode or AuthPkce saga maps to CLIENT_SCOPES_DENIED; any
                 // other error value, or any other saga, maps to UNAUTHORIZED.
                 val exceptionError = if ((saga == LinkSaga.AuthPkce || saga == LinkSaga.AuthCode) && errorCode == "access_denied") {
                     LinkError.CLIENT_SCOPES_DENIED
                 } else {
                     LinkError.UNAUTHORIZED
                 }

                 actionHandler.onError(exceptionError.toException())

                 finishFlow(activity)

                 return
             }

             // With no action parameter, a code parameter yields the id "android_oauth".
             // handleAction has no case for that id, so it reaches the head action's onResult.
             val actionId = getValue("action") ?: getValue("code")?.let { "android_oauth" } ?: getValue("error")

             val action = if (actionId == null) {
                 actionHandler.onError(LinkError.UNKNOWN_ERROR.toException())
                 Log.e("LinkSagaContext", "Get unexpected callback. Closing…")

                 finishFlow(activity)

                 return
             } else if (actionId == "close" && actions.firstOrNull() is ConsumeMagicLinkAction) {
                 // A close callback while the head action is ConsumeMagicLinkAction skips
                 // handleAction's close handling and goes to that action's onResult instead.
                 actions.firstOrNull() ?: return
             } else if (handleAction(activity, actionId, this)) {

                 // Handled default ids advance the queue through finishAction.
                 finishAction(activity)

                 return
             } else {
                 // Unhandled ids go to the head action's onResult; with an empty queue the
                 // callback is dropped and the flow is not finished.
                 actions.firstOrNull() ?: return
             }

             action.onResult(activity, this@LinkSagaContext)
         }
    }

}
