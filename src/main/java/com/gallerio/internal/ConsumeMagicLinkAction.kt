/*
 * Handles a magic link that reopens the app. perform checks the incoming URI and opens it in a
 * custom tab, and handleResult then queues the token steps that come next. The checks cover the
 * host, the state query against the nonce saved in TokenStorage, and the configs parameter. Any
 * failed check reports INVALID_DEEP_LINK_URL and ends the whole flow. What follows the tab depends
 * on whether the last saga was Vault and whether the configuration has a redirect URI.
 */
package com.gallerio.internal

import android.app.Activity
import android.net.Uri
import android.util.Log
import com.gallerio.LinkError
import com.gallerio.MoneytreeLinkException
import kotlinx.parcelize.Parcelize

@Parcelize
internal class ConsumeMagicLinkAction(
    val magicLinkUri: Uri,
    val clientId: String,
    val sdkClientId: String,
    val customSchemeUriPrefix: String
) : LinkSagaAction() {

    override fun perform(activity: Activity, sagaContext: LinkSagaContext) {
        // This nonce was saved in TokenStorage by the action that asked for the magic link.
        val storedStateNonce = TokenStorage.shared.stateNonce
        // Comparing with `!= true` sends a null host down the error path too.
        if (magicLinkUri.host?.contains("myaccount") != true) {
            val error = MoneytreeLinkException.toException(
                LinkError.INVALID_DEEP_LINK_URL,
                IllegalArgumentException(
                    """The intent data URL must come from Moneytree.

Data given was ${magicLinkUri}"""
                )
            )
            // Each rejection reports the error, ends the flow and returns, so the custom tab is
            // never opened.
            InternalHandler.actionHandler.onError(error)
            LinkSagaContext.finishFlow(activity)
            return
        } else if (magicLinkUri.getQueryParameter("state") != storedStateNonce) {
            val error = MoneytreeLinkException.toException(
                LinkError.INVALID_DEEP_LINK_URL,
                IllegalArgumentException(
                    """The data URL state does not match the state used to generate the magic link.
Magic link only works when using the App that original requested the magic link.""".trim()
                )
            )
            InternalHandler.actionHandler.onError(error)
            LinkSagaContext.finishFlow(activity)
            return
        } else {
            // A missing configs parameter becomes an empty string, which fails both contains
            // checks. The match is by substring, so a value such as "sdk_platform=x,sdk_version=y"
            // passes.
            val magicLinkConfigs = magicLinkUri.getQueryParameter("configs") ?: ""
            if (!magicLinkConfigs.contains("sdk_platform") || !magicLinkConfigs.contains("sdk_version")) {
                val error = MoneytreeLinkException.toException(
                    LinkError.INVALID_DEEP_LINK_URL,
                    IllegalArgumentException(
                        """
                        |The data URL was missing at least one of following parameters,
                        |* sdk_platform
                        |* sdk_version
                        |
                        |The Magic link only works on the App that original requested the link. When opening
                        |from a different device or app. If this still happens on the same device/app please
                        |contact Moneytree support.
                        |
                        |Data given was ${magicLinkUri}""".trimMargin()
                    )
                )
                InternalHandler.actionHandler.onError(error)
                LinkSagaContext.finishFlow(activity)
                return
            }
            activity.openCustomTab(magicLinkUri)
        }
    }

    override fun handleResult(activity: Activity, sagaContext: LinkSagaContext) {
        // For Vault, a token action and then a vault-opening action are appended. finishAction
        // then moves the saga on to them.
        if (TokenStorage.shared.sagaMetaData.lastSaga == LinkSaga.Vault) {
            val actions: List<LinkSagaAction> = listOf(
                ObtainMoneytreeTokenAction.create(PKCEConfig(
                    sdkClientId,
                    "${customSchemeUriPrefix}mt/oauth"
                )),
                OpenVaultAction()
            )
            // The actions are added before finishAction so the next action is already queued when
            // the saga advances.
            sagaContext.actions.addAll(actions)
            sagaContext.finishAction(activity)
        } else {
            // A fresh nonce and PKCE for the following token step, built the same way as in the
            // Vault branch.
            val state = StateNonce.generate()
            sagaContext.actions.add(
                ObtainMoneytreeTokenAction(
                    state,
                    CorePKCE.create(PKCEConfig(
                        sdkClientId,
                        "${customSchemeUriPrefix}mt/oauth"
                    ))
                )
            )

            // With no redirect URI configured, the callback is exchanged here through PKCEClient.
            // Otherwise this action just finishes and leaves the rest to the queued token action.
            if (sagaContext.configuration.redirectUri == null) {
                val (uri: Uri, trimmedUri) = callbackFor(sagaContext.callbackUri)
                // The callback must carry code and code_challenge, and its challenge method must
                // be S256, which matches the SHA-256 challenge from AlgorithmHelper.
                if (trimmedUri.hasParameter("code") && trimmedUri.hasParameter("code_challenge")
                    && trimmedUri.getValue("code_challenge_method") == "S256"
                ) {
                    // The `!!` needs an earlier step to have stored a PKCE in TokenStorage, or it
                    // throws NullPointerException.
                    val client = PKCEClient(
                        pkce = TokenStorage.shared.pkce!!
                    )
                    // On success the guest token is stored and the action finishes. On error,
                    // UNAUTHORIZED is reported, stored tokens are cleared and the flow ends.
                    client.launch(
                        "$uri",
                        onSuccess = { token ->
                            TokenStorage.shared.setGuestToken(token)
                            sagaContext.finishAction(activity)
                        },
                        onError = { err ->
                            val error = MoneytreeLinkException.toException(LinkError.UNAUTHORIZED)
                            InternalHandler.actionHandler.onError(error)
                            TokenStorage.shared.clearTokens()
                            Log.e(LOG_TAG, "Please report to us.", err)
                            LinkSagaContext.finishFlow(activity)
                        })
                } else {
                    // A callback without the required parameters is reported as a server error
                    // rather than a bad link.
                    val error = MoneytreeLinkException.toException(LinkError.SERVER_ERROR)
                    InternalHandler.actionHandler.onError(error)
                    Log.e(LOG_TAG, "Please report to us.", IllegalStateException("redirect_uri should not set properly."))
                    LinkSagaContext.finishFlow(activity)
                }
            } else {
                sagaContext.finishAction(activity)
            }
        }
    }

    companion object {
        private const val LOG_TAG = "ConsumeMagicLinkAction"
    }
}
