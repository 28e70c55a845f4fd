/*
 * Wraps one MoneytreeLinkImpl and forwards each public job to it, unwrapping the option holders on
 * the way. init builds the token storage, the module plugins and the two clients, then saves the
 * result as the process-wide instance that getInstance returns. These calls do not return
 * browser-flow results. Those results travel through the listener list in InternalHandler, which
 * addOnLinkResult fills and ties to a lifecycle.
 */
package com.gallerio

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.gallerio.internal.InternalHandler
import com.gallerio.internal.MoneytreeLinkImpl
import com.gallerio.internal.MoneytreeLinkMobileClient
import com.gallerio.internal.MyAccountClient
import com.gallerio.internal.TokenStorage
import com.gallerio.listener.Action

/**
 * The SDK's entry point: [init] it once with the app's configuration, then call its jobs. Results
 * of the browser flows arrive at the listeners added with [addOnLinkResult].
 */
class MoneytreeLink private constructor(private val impl: MoneytreeLinkImpl) {

    val configuration: MoneytreeLinkConfiguration
        get() = impl.configuration

    /**
     * The listener is removed when the owner (an activity) is destroyed.
     */
    fun addOnLinkResult(owner: LifecycleOwner, listener: LinkResultListener) {
        // The list is global rather than per instance, so listeners added through one
        // MoneytreeLink also hear results started by another. Adding the same listener twice
        // delivers each result twice.
        InternalHandler.listeners.add(listener)
        // On ON_DESTROY this observer removes one occurrence of the listener.
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) removeOnLinkResult(listener)
        })
    }

    fun removeOnLinkResult(listener: LinkResultListener) {
        InternalHandler.listeners.remove(listener)
    }

    fun authorize(activity: Activity, options: LinkAuthOptions.Authorize) = impl.authorize(activity, options.options)

    fun onboarding(activity: Activity, options: LinkAuthOptions.Onboarding) = impl.onboarding(activity, options.options)

    fun startUpgradeTokenFlow(activity: Activity) = impl.startUpgradeTokenFlow(activity)

    fun requestAccountSettingsMagicLink(email: String, destination: String, listener: Action.OnCompletionListener?) =
        impl.requestAccountSettingsMagicLink(email, destination, listener)

    /**
     * JvmOverloads gives Java callers a two-argument overload that passes a null listener.
     */
    @JvmOverloads
    fun consumeMagicLink(activity: AppCompatActivity, uri: Uri, listener: Action.OnCompletionListener? = null) =
        impl.consumeMagicLink(activity, uri, listener)

    fun openSettings(activity: Activity, email: String?) = impl.openSettings(activity, email)

    fun openVault(activity: Activity, request: LinkRequestContext) = impl.openVault(activity, request)

    fun stayLoggedIn(value: Boolean) = impl.stayLoggedIn(value)

    fun isLoggedIn(): Boolean = impl.isLoggedIn()

    fun getTokenInfo(callback: OnTokenInfoCallback) = impl.getTokenInfo(callback)

    fun getClientAccessToken(activity: Activity) = impl.getClientAccessToken(activity)

    fun registerFcmToken(token: String, listener: Action.OnCompletionListener?) = impl.registerDeviceToken(token, listener)

    fun unregisterFcmToken(token: String, listener: Action.OnCompletionListener?) = impl.unregisterDeviceToken(token, listener)

    fun logout(activity: Activity) = impl.logout(activity)

    fun deleteCredentials() = impl.deleteCredentials()

    fun getTwaCapableBrowser(activity: Activity): String? = impl.getTwaCapableBrowser(activity)

    companion object {
        // Each init call replaces it, while earlier MoneytreeLink objects keep working with their
        // own impl.
        private var instance: MoneytreeLink? = null

        /**
         * Sets up the token storage and the clients; the modules' session plugins are told of
         * each refreshed SDK session.
         */
        @JvmStatic
        fun init(context: Context, configuration: MoneytreeLinkConfiguration): MoneytreeLink {
            TokenStorage.init(context)
            // mapNotNull drops modules whose create yields a null plugin, and create runs again on
            // every init.
            val plugins = configuration.modules.mapNotNull { it.create(context, configuration).plugin }
            val mobileClient = MoneytreeLinkMobileClient(configuration, plugins)
            return MoneytreeLink(MoneytreeLinkImpl(configuration, mobileClient, MyAccountClient(configuration.linkEnvironment)))
                .also { instance = it }
        }

        @JvmStatic
        fun getInstance(): MoneytreeLink =
            instance ?: throw IllegalStateException("MoneytreeLink.init must be called first.")
    }
}
