package com.gallerio.listener

/**
 * A plugin that can interface with the Webview lifecycle
 */
public interface LifecycleListenerPlugin {
    /**
     * This function is called after successfully logging in
     * @param token a valid resource-owner-client token for the user with the given scopes
     */
    public fun supply(token: String, resourceServer: String)

    /**
     * This function will be called after logout has been detected
     */
    public fun detectLogout()
}
