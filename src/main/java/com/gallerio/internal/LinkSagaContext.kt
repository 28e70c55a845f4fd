/*
 * Runs a Link web flow inside LinkWebActivity and carries its state: a parcelable context holding
 * the configuration, the saga kind, options and a queue of actions. startSaga packs a new context
 * into the activity's intent, and continueSaga reopens the activity with a callback URI as its
 * data. createOrRestore rebuilds the context from the intent or from saved state, and handleIntent
 * stores an incoming callback on it. resume then handles that callback, or runs the first action
 * when there is none. Actions run one at a time from the head of the list; finishAction removes
 * the head and either runs the next one or reports the saga's outcome and finishes the activity.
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
import com.gallerio.LinkError
import com.gallerio.LinkEvent
import com.gallerio.MoneytreeLink
import com.gallerio.MoneytreeLinkConfiguration
import com.gallerio.MoneytreeLinkException
import com.gallerio.MoneytreeLinkException.Companion.toException
import kotlinx.parcelize.Parcelize

/**
 * Only constructor properties are parcelized; chromeState and callbackUri are declared in the
 * class body, so saveState and createOrRestore store them under their own keys.
 */
@Parcelize
internal data class LinkSagaContext(
  val configuration: MoneytreeLinkConfiguration,
  val saga: LinkSaga,
  val options: LinkOptions = LinkOptions(),
  val actions: MutableList<LinkSagaAction> = mutableListOf()
) : Parcelable {

  companion object {
    internal fun Context.startSaga(
      configuration: MoneytreeLinkConfiguration,
      saga: LinkSaga,
      options: LinkOptions = LinkOptions(),
      actions: List<LinkSagaAction>
    ) {
      // Saga metadata is pushed to TokenStorage before the activity starts; actions is copied into
      // a new mutable list, so consuming it never changes the caller's list.
      TokenStorage.shared.pushSagaMetaData(saga)
      startActivity(
        Intent(this, LinkWebActivity::class.java)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
          .apply {
            putExtra(
              "linkArgs:sagaContext",
              LinkSagaContext(
                configuration = configuration,
                saga = saga,
                options = options,
                actions = actions.toMutableList()
              )
            )
          }
      )
    }

    /**
     * No context extra is sent, only the callback as intent data; handleIntent stores it on the
     * running context for resume to process.
     */
    internal fun Context.continueSaga(callbackUri: String) {
      startActivity(
        Intent(this, LinkWebActivity::class.java)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
          .apply { data = Uri.parse(callbackUri) }
      )
    }

    /**
     * A null savedInstanceState means a fresh start, so the session-start event fires only then.
     * On recreation, chromeState falls back to Closed when no name was saved.
     */
    internal fun createOrRestore(intent: Intent, savedInstanceState: Bundle?): LinkSagaContext? {
      return if (savedInstanceState == null) {
        InternalHandler.actionHandler.onEvent(LinkEvent.LinkWebSessionStarted)
        intent.getParcelableExtra("linkArgs:sagaContext")
      } else {
        savedInstanceState.getParcelable<LinkSagaContext>("linkContext:context")?.apply {
          chromeState = savedInstanceState.getString("linkContext:chromeState")
            ?.let(OpenClosedState::valueOf)
            ?: OpenClosedState.Closed
          callbackUri = savedInstanceState.getString("linkContext:callback")
        }
      }
    }

    /**
     * Returns false whenever a context exists, after storing the callback for resume. Without a
     * context, the callback's "action" goes straight to handleDefaultAction. An intent without a
     * data string gives false.
     */
    internal fun handleIntent(activity: Activity, intent: Intent?, linkSagaContext: LinkSagaContext?): Boolean {
      intent?.dataString?.let { callback ->
        linkSagaContext?.let {
          linkSagaContext.callbackUri = callback
          return false
        }
        callbackSanitizer(callback).let { sanitizer ->
          sanitizer.getValue("action")?.let { actionId ->
            return handleDefaultAction(activity, actionId, sanitizer)
          }
        }
      }
      return false
    }

    /**
     * Returns true for recognised ids and false otherwise, so resume can hand unknown ids to the
     * saga's first action.
     */
    fun handleDefaultAction(activity: Activity, actionId: String, params: UrlQuerySanitizer): Boolean {
      when (actionId) {
        "openVault" -> {
          // A path of "?", blank or missing means no path; otherwise only the part before the first
          // "?" is kept, e.g. "a/b?type=x" gives "a/b".
          val path = Uri.decode(params.getValue("path").orEmpty()).let {
            if (it != "?" && it.isNotBlank()) {
              it.split("?")
                .first()
            } else {
              null
            }
          }
          // The whole decoded path, with "#" turned into "?", is parsed again for its own query,
          // e.g. "a/b?type=x&foo=1" gives type "x" and extraParams [("foo", "1")].
          val subParamsSanitizer = UrlQuerySanitizer(Uri.decode(params.getValue("path").orEmpty()).replace("#", "?"))

          // These keys fill named fields; any other parameter is passed on in extraParams, in
          // parse order.
          val paramsKeys = arrayOf("type", "group", "search")
          OpenVaultAction(
            path = path,
            type = subParamsSanitizer.getValue("type"),
            group = subParamsSanitizer.getValue("group"),
            search = subParamsSanitizer.getValue("search"),
            extraParams = subParamsSanitizer.parameterList
              .filter { it.mParameter !in paramsKeys }
              .map { it.mParameter to it.mValue }
          ).action(
            activity,
            LinkSagaContext(
              configuration = MoneytreeLink.getInstance().configuration,
              saga = LinkSaga.Vault,
              options = LinkOptions()
            )
          )

          return true
        }
        "logout",
        "delete_account",
        "revoke_app" -> {
          // The FCM token is read and unregistered here, before clearTokens runs.
          TokenStorage.shared.fcmToken?.let {
            MoneytreeLink.getInstance().unregisterFcmToken(it, null)
          }

          // The LinkKitRunning flag chooses the event: WebAppLogout when it is set, LoggedOut when
          // it is false or missing.
          val isEmbedded = activity
            .getSharedPreferences("MTLinkSDK", Context.MODE_PRIVATE)
            .getBoolean("LinkKitRunning", false)

          if (isEmbedded) {
            InternalHandler.actionHandler.onEvent(LinkEvent.WebAppLogout)
          } else {
            InternalHandler.actionHandler.onEvent(LinkEvent.LoggedOut)
          }
          TokenStorage.shared.clearTokens()
          return true
        }
        "close" -> {
          // Removing the flag means a later logout reports LoggedOut.
          activity
            .getSharedPreferences("MTLinkSDK", Context.MODE_PRIVATE)
            .edit()
            .remove("LinkKitRunning")
            .apply()
          InternalHandler.actionHandler.onEvent(LinkEvent.LinkWebSessionFinished)
          return true
        }
        "notify_external_oauth_completed" -> {
          InternalHandler.actionHandler.onEvent(LinkEvent.ExternalOAuthAdded)
          return true
        }
        "openMySettings" -> {
          OpenMyAccountSettingsAction()
            .action(
              activity,
              LinkSagaContext(
                configuration = MoneytreeLink.getInstance().configuration,
                saga = LinkSaga.MyAccount,
                options = LinkOptions()
              )
            )
          return true
        }
        "error" -> {
          InternalHandler.actionHandler.onError(LinkError.SERVER_ERROR.toException())
          return true
        }
        "external" -> {
          // "goto" carries a URL-safe Base64 encoded URI to open in the browser
          params.getValue("goto")
            ?.let { runCatching { Base64.decode(it.toByteArray(Charsets.UTF_8), Base64.URL_SAFE) }.getOrNull() }
            ?.let { Uri.parse(String(it, Charsets.UTF_8)) }
            ?.takeIf { it.scheme.equals("https", ignoreCase = true) || it.scheme.equals("http", ignoreCase = true) }
            ?.let {
              // VaultClosed is reported before the browser is opened.
              InternalHandler.actionHandler.onEvent(LinkEvent.VaultClosed)

              activity.startActivity(
                Intent(
                  Intent.ACTION_VIEW,
                  it
                ).addCategory(Intent.CATEGORY_BROWSABLE)
              )
              return true
            } ?: run {
            // A missing "goto", undecodable Base64 or a scheme other than http or https lands
            // here; the id still counts as handled.
            invalidAction(activity) {
              Log.e("LinkSagaContext", "External OAuth redirect URI missing or malformed.")
            }
            return true
          }
        }
      }
      return false
    }

    /**
     * Unlike the default sanitizer, this keeps "&" and "%" in values, so a vault path keeps its own
     * query.
     */
    private fun callbackSanitizer(callback: String) = UrlQuerySanitizer().apply {
      allowUnregisteredParamaters = true
      unregisteredParameterValueSanitizer = UrlQuerySanitizer.getAllButNulLegal()
      parseUrl(callback.replace("#", "?"))
    }

    /**
     * Each exit path in this class ends here, reporting LinkWebSessionFinished before the activity
     * is finished.
     */
    internal fun finishFlow(activity: Activity) {
      InternalHandler.actionHandler.onEvent(LinkEvent.LinkWebSessionFinished)
      activity.finish()
    }

    /**
     * Order: the error is reported first, then the caller's block (such as logging) runs, then the
     * flow ends.
     */
    private fun invalidAction(activity: Activity, block: () -> Unit) {
      InternalHandler.actionHandler.onError(LinkError.UNKNOWN_ERROR.toException())
      block()
      finishFlow(activity)
    }
  }

  /**
   * Closed until resume runs the first action; a later resume with no callback while Opened ends
   * the flow.
   */
  private var chromeState: OpenClosedState = OpenClosedState.Closed
  /**
   * Set by handleIntent, read and then cleared by resume.
   */
  internal var callbackUri: String? = null

  internal fun preferences(context: Context): SharedPreferences {
    return context.getSharedPreferences("MTLinkSDK", Context.MODE_PRIVATE)
  }

  internal fun resume(activity: Activity) {
    callbackUri?.let {
      val url = callbackSanitizer(it)
      url.getValue("error")?.let { responseError ->
        val responseErrorCode = when (responseError) {
          "access_denied" -> when (saga) {
            LinkSaga.AuthPkce, LinkSaga.AuthCode -> LinkError.CLIENT_SCOPES_DENIED
            else -> LinkError.UNAUTHORIZED
          }
          else -> LinkError.UNAUTHORIZED
        }.let { error -> error.toException() }
        InternalHandler.actionHandler.onError(responseErrorCode)
        finishFlow(activity)
      } ?: run {
        // Priority: an "action" parameter, then any "code" parameter as "android_oauth"; "error"
        // is always absent here because the branch above handled it.
        val actionId = url.getValue("action")
          ?: url.getValue("code")?.let { _ -> "android_oauth" }
          ?: url.getValue("error")

        when {
          actionId == null -> {
            InternalHandler.actionHandler.onError(LinkError.UNKNOWN_ERROR.toException())
            Log.e("LinkSagaContext", "Get unexpected callback: $it. Closing…")
            finishFlow(activity)
          }
          // A close while a ConsumeMagicLinkAction is at the head goes to that action rather than
          // the default close handling.
          actionId == "close" && actions.firstOrNull() is ConsumeMagicLinkAction -> {
            actions.firstOrNull()?.onResult(activity, this)
          }
          else ->
            if (handleDefaultAction(activity, actionId, url)) {
              // A handled default action also completes the head action, which may start the next
              // one.
              finishAction(activity)
            } else {
              // Unhandled callback is passed to saga action handler.
              actions.firstOrNull()?.onResult(activity, this)
            }
        }
      }
      // Clearing the callback means a later resume without a new intent takes the no-callback
      // branch.
      callbackUri = null
    } ?: run {
      // Returning without a callback after the browser was opened:
      // if there is a pending action, we have to tell the outer code that process is cancelled.
      if (chromeState == OpenClosedState.Opened) {
        if (actions.isNotEmpty()) {
          InternalHandler.actionHandler.onEvent(
            if (saga == LinkSaga.Vault && TokenStorage.shared.hasMoneytreeToken()) {
              LinkEvent.VaultClosed
            } else {
              LinkEvent.RequestCancelled
            }
          )
        }
        finishFlow(activity)
        return
      }
      chromeState = OpenClosedState.Opened
      runFirstAction(activity)
    }
  }

  private fun runFirstAction(activity: Activity) {
    // first() throws on an empty list; that and any failure inside the action are reported as
    // UNKNOWN_ERROR wrapping the cause, and then the flow finishes.
    runCatching {
      actions.first().action(activity, this)
    }.onFailure { throwable ->
      InternalHandler.actionHandler.onError(
        LinkError.UNKNOWN_ERROR.toException(IllegalStateException("Unknown SDK request", throwable))
      )
      finishFlow(activity)
    }
  }

  internal fun finishAction(activity: Activity) {
    // Removes the head; if more actions remain, the next one runs and nothing is reported yet.
    // Once the list is empty, or was already empty, the saga's outcome is reported and the flow
    // finishes.
    actions.removeFirstOrNull()?.let { _ ->
      if (actions.isNotEmpty()) {
        // Next action should be done
        runFirstAction(activity)
        return
      }
    }

    when (saga) {
      LinkSaga.Vault -> InternalHandler.actionHandler.onEvent(LinkEvent.VaultClosed)
      // The client token may be null here when a redirect URI is configured.
      LinkSaga.AuthPkce, LinkSaga.AuthCode -> TokenStorage.shared.clientToken.let { token ->
        if (token != null || configuration.redirectUri != null) {
          InternalHandler.actionHandler.onAuthorized(token)
        } else {
          // no redirect uri and no token: leave without finishing the flow
          return
        }
      }
      LinkSaga.AuthMagicLink -> InternalHandler.actionHandler.onAuthorized()
      LinkSaga.MyAccount -> InternalHandler.actionHandler.onEvent(LinkEvent.LinkWebSessionFinished)
      LinkSaga.Logout -> InternalHandler.actionHandler.onEvent(LinkEvent.LoggedOut)
      else -> {}
    }
    finishFlow(activity)
  }

  /**
   * Same order as invalidAction, but with the caller's error.
   */
  fun finishWithError(activity: Activity, linkError: MoneytreeLinkException, body: () -> Unit = {}) {
    InternalHandler.actionHandler.onError(linkError)
    body()
    finishFlow(activity)
  }

  internal fun saveState(outState: Bundle) {
    // Keys match createOrRestore; chromeState is stored by enum name so valueOf can rebuild it.
    outState.putParcelable("linkContext:context", this)
    outState.putString("linkContext:chromeState", chromeState.name)
    outState.putString("linkContext:callback", callbackUri)
  }
}
