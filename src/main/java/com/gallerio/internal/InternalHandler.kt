/*
 * Delivery is synchronous on the reporting thread and follows the order in which listeners were
 * added. The list is the same one that MoneytreeLink.addOnLinkResult and removeOnLinkResult
 * change.
 */
package com.gallerio.internal

import com.gallerio.ClientAccessToken
import com.gallerio.LinkEvent
import com.gallerio.LinkResult
import com.gallerio.LinkResultListener
import com.gallerio.MoneytreeLinkException
import com.gallerio.auth.model.OAuthCredential
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Turns what the flows report into [LinkResult]s for the listeners the host app added.
 */
internal object InternalHandler {

    /**
     * Copy-on-write, so a listener can remove itself during delivery without breaking the loop.
     */
    val listeners = CopyOnWriteArrayList<LinkResultListener>()

    val actionHandler = ActionHandler()

    class ActionHandler {
        fun onEvent(event: LinkEvent) = deliver(LinkResult.Event(event))

        fun onError(exception: MoneytreeLinkException) = deliver(LinkResult.Error(exception))

        fun onAuthorized(token: OAuthCredential? = null) = deliver(
            LinkResult.Authorized(token?.let {
                // A null credential gives an Authorized result with a null token.
                ClientAccessToken(it.accessToken, it.createdAt, it.expiresIn, it.resourceServer)
            })
        )

        private fun deliver(result: LinkResult) = listeners.forEach { it.onResult(result) }
    }
}
