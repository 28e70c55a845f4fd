package com.gallerio.auth

import com.gallerio.listener.Action
import com.gallerio.listener.Authorization
import java.util.ArrayDeque

/**
 * Intermediate storage for handling intermediate points on various operations.
 */
internal object InternalHandler {

    /**
     * Keeps OAuth process handler.
     */
    val authHandler: ArrayDeque<Authorization.OnCompletionListener> = ArrayDeque<Authorization.OnCompletionListener>()

    /**
     * Keeps Action process handler.
     */
    val actionHandler: ArrayDeque<Action.OnCompletionListener> =
        ArrayDeque<Action.OnCompletionListener>()
}
