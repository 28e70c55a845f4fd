/*
 * Completes an OAuth step after the browser returns. handleResult parses the callback and fails
 * the flow with SERVER_ERROR if the callback lacks a code or if its state query differs from the
 * stored state. Otherwise it hands the uri to a PKCE client. On success, the credential goes to
 * the subclass's onCredentialReceived and the step finishes. On a client failure, stored tokens
 * are cleared, UNAUTHORIZED is reported and the whole flow ends.
 */
package com.gallerio.internal

import android.app.Activity
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.util.Log
import com.gallerio.LinkError
import com.gallerio.MoneytreeLinkException.Companion.toException
import com.gallerio.auth.model.OAuthCredential

internal sealed class LinkSagaOAuthAction(
    val state: String,
    val pkce: CorePKCE,
) : LinkSagaAction() {

    abstract fun onCredentialReceived(
        token: OAuthCredential,
    )

    private fun handleCredential(
        action: LinkSagaOAuthAction,
        context: LinkSagaContext,
        activity: Activity,
        credential: OAuthCredential,
    ) {
        action.onCredentialReceived(credential)
        context.finishAction(activity)
    }

    private fun handleError(
        context: LinkSagaContext,
        activity: Activity,
        error: Throwable,
    ) {
        // Tokens are cleared before the error reaches the handler, so storage is already empty
        // when it runs.
        TokenStorage.shared.clearTokens()

        val ex = LinkError.UNAUTHORIZED.toException()
        InternalHandler.actionHandler.onError(ex)
        Log.e("LinkSagaOAuthAction", "Please report to us.", error)
        LinkSagaContext.finishFlow(activity)
    }

    /**
     * Marked final so that no subclass can skip the code and state checks.
     */
    final override fun handleResult(
        activity: Activity,
        sagaContext: LinkSagaContext,
    ) {
        val callback = callbackFor(sagaContext.callbackUri)

        val authorizeUri = callback.uri
        // This check reads the sanitizer built with '#' swapped for '?', so a code carried only in
        // the fragment still passes.
        if (!callback.params.hasParameter("code")) {
            val error = IllegalStateException("redirect_uri should not set properly.")
            val ex = LinkError.SERVER_ERROR.toException()
            InternalHandler.actionHandler.onError(ex)
            Log.e("LinkSagaOAuthAction", "Please report to us.", error)
            LinkSagaContext.finishFlow(activity)
            return
        }

        // State is read from the real query only; a callback without a state query parameter
        // counts as a mismatch. A mismatch clears tokens before failing.
        if (state != authorizeUri.getQueryParameter("state")) {
            TokenStorage.shared.clearTokens()
            val error = IllegalStateException("Given state doesn't match with expectation.")
            val ex = LinkError.SERVER_ERROR.toException(error)
            InternalHandler.actionHandler.onError(ex)
            Log.e("LinkSagaOAuthAction", "Please report to us.", error)
            LinkSagaContext.finishFlow(activity)
            return
        }

        // The whole callback uri, query included, is handed on as urlString.
        PKCEClient(pkce = pkce).launch(
            urlString = authorizeUri.toString(),
            onSuccess = {
                handleCredential(this, sagaContext, activity, it)
            },
            onError = {
                handleError(sagaContext, activity, it)
            },
        )
    }

    companion object;
}
