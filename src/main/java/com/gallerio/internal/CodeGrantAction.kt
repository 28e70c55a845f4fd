package com.gallerio.internal

import android.app.Activity
import kotlinx.parcelize.Parcelize

/**
 * Code grant without PKCE: the host client's authorize page opens with the caller's state, and
 * its code goes to the host's redirect URI.
 */
@Parcelize
internal class CodeGrantAction(
    private val state: String,
) : LinkSagaAction() {
    override fun perform(activity: Activity, sagaContext: LinkSagaContext) {
        // The state is stored before the page opens. ConsumeMagicLinkAction later compares the
        // returning state with this stateNonce.
        TokenStorage.shared.stateNonce = state
        val uri = with(sagaContext) {
            MyAccountResource(configuration).clientTokenAuthUri(
                state = state,
                country = options.region,
                presentSignUp = options.presentSignUp,
                userEmail = options.userEmail,
                forceLogout = options.forceLogout
            )
        }
        activity.openCustomTab(uri)
    }
}
