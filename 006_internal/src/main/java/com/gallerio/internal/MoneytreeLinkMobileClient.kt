package com.gallerio.internal

import android.app.Activity
import android.net.Uri
import android.util.Base64
import android.webkit.URLUtil
import com.gallerio.LinkAuthOptions
import com.gallerio.LinkError
import com.gallerio.LinkRequestContext
import com.gallerio.MoneytreeLinkConfiguration
import com.gallerio.MoneytreeLinkException
import com.gallerio.Region
import com.gallerio.auth.model.OAuthCredential
import com.gallerio.internal.LinkSagaContext.Companion.startSaga
import com.gallerio.internal.OpenVaultAction.Companion.toOpenVaultAction
import com.gallerio.listener.ModuleSessionPlugin

/**
 * The client that serves as an entry point to starting the various Moneytree Link sagas.
 * A saga is a long running transaction, that may contain any number of actions. A single
 * action may involve launching an activity for a result, involve server side processing,
 * and may even kick off other dependent sub-sagas. Ultimately the main goal is the resolve
 * the entire session within the bounds of a single [activity]
 *
 * @property [stayLoggedIn] true if we should automatically renew expired sessions, false otherwise
 * @property [sessionPlugins] a configuration value for all of the SDK integrations
 */
internal class MoneytreeLinkMobileClient(
  val configuration: MoneytreeLinkConfiguration,
  val sessionPlugins: List<ModuleSessionPlugin> = emptyList(),
  var stayLoggedIn: Boolean = true,
) {

  /**
   * Starts the flow for a PKCE login.
   * This is the recommended authentication flow.
   *
   * @param [activity] The activity that will be used to start the flow
   * @param [options] Any options which may be included at the beginning of the flow
   */
  fun startPKCEFlow(activity: Activity, options: LinkAuthOptions) {
    // A viable Moneytree token alone is not enough here; the client token must also exist. If it
    // is missing, storage is wiped and the flow restarts, which then takes the noSdkToken branch
    // because the Moneytree token is gone.
    validateMTToken(
      hasSdkToken = {
        val clientToken = TokenStorage.shared.getClientToken()
        if (clientToken == null) {
          // Clearing before the recursive call is what ends the recursion; without it the same
          // branch would be hit again.
          TokenStorage.shared.clearTokens()
          startPKCEFlow(activity, options)
        } else {
          InternalHandler.getActionHandler().onAuthorized(token = clientToken)
        }
      },
      noSdkToken = {
        activity.startSaga(
          configuration,
          saga = LinkSaga.AuthPkce,
          options = LinkOptions(
            email = options.email,
            region = options.region,
            isSignUp = options.presentSignup,
            isSkipAutoLogin = options.forceLogout
          ),
          steps = listOf<LinkSagaOAuthAction>(
            ObtainClientTokenAction.create(
              config = corePkceConfig(),
            ),
            ObtainMoneytreeTokenAction.create(
              config = mtPkceConfig(),
            ),
          ),
        )
      },
      actionIfError = { InternalHandler.getActionHandler().onError(it) },
    )
  }

  @Deprecated("Code Grant without PKCE is not supported anymore. Will be removed in upcoming versions.")
  /**
   * Starts a legacy authorization code grant flow. The [LinkAuthOptions.authFlow]
   * state must match the `state` query parameter passed as part of the
   * deep link for the flow to succeed.
   *
   * @param [activity] The activity that will be used to start the flow
   * @param [options] Any options which may be included at the beginning of the flow
   */
  fun startAuthorizationCodeFlow(
    activity: Activity,
    options: LinkAuthOptions,
  ) {
    // An existing session is always discarded and the flow restarted, so the code grant saga only
    // ever begins with empty token storage.
    validateMTToken(
      hasSdkToken = {
        TokenStorage.shared.clearTokens()
        startAuthorizationCodeFlow(activity, options)
      },
      noSdkToken = {
        activity.startSaga(
          configuration,
          saga = LinkSaga.AuthCode,
          options = LinkOptions(
            email = options.email,
            region = options.region,
            isSignUp = options.presentSignup,
            isSkipAutoLogin = options.forceLogout
          ),
          steps = listOf<LinkSagaAction>(
            CodeGrantAction(
              mobileState = options.authFlow.state,
            ),
            ObtainMoneytreeTokenAction.create(
              config = mtPkceConfig(),
            ),
          ),
        )
      },
      actionIfError = { InternalHandler.getActionHandler().onError(it) },
    )
  }

  /**
   * Starts a flow which will transfer from the provided [activity]
   * to the Moneytree Link app.
   *
   * @param [activity] the activity to start the flow from
   */
  fun startUpgradeTokenFlow(
    activity: Activity,
  ) {
    // Upgrading requires an existing Moneytree token; without one the caller gets
    // FAILED_TO_GET_VALID_RESPONSE and no saga starts.
    validateMTToken(
      hasSdkToken = {
        activity.startSaga(
          configuration,
          saga = LinkSaga.AuthUpgrade,
          steps = listOf<LinkSagaAction>(
            UpgradeTokenAction()
          )
        )
      },
      noSdkToken = {
        val e = Exception("MT token is required but missing...")
        InternalHandler.getActionHandler().onError(
          MoneytreeLinkException.toException(
            linkError = LinkError.FAILED_TO_GET_VALID_RESPONSE,
            cause = e,
          )
        )
      },
      actionIfError = { InternalHandler.getActionHandler().onError(it) },
    )
  }

  /**
   * Starts an onboarding flow for a given state or email address.
   * The [LinkAuthOptions.authFlow] state must match the `state` query parameter passed as part of the
   * deep link for the flow to succeed.
   *
   * @param [activity] The activity that will be used to start the flow
   * @param [options] The authflow options to use to begin onboarding
   * @param [isPkce] true to run the onboarding as a PKCE saga, false for a code grant saga
   */
  fun startOnboarding(
    activity: Activity,
    options: LinkAuthOptions,
    isPkce: Boolean,
  ) {
    // The state nonce is stored before the saga starts so the later deep link's `state` can be
    // matched against it.
    TokenStorage.shared.setStateNonce(options.authFlow.state)
    val pkce = corePkceConfig()
    val saga = if (isPkce) {
      LinkSaga.AuthPkce
    } else {
      LinkSaga.AuthCode
    }
    activity.startSaga(
      configuration,
      saga = saga,
      options = LinkOptions(
        email = options.email,
        region = Region.JAPAN,
      ),
      steps = buildList<LinkSagaAction> {
        // Onboarding always uses the core PKCE config, even when isPkce is false and the saga is
        // AuthCode; only the saga type changes.
        add(
          OnboardingAction(
            pkce = CorePKCE.create(pkce),
            state = options.authFlow.state,
          )
        )
        add(
          ObtainMoneytreeTokenAction.create(
            config = mtPkceConfig(),
          )
        )
      }
    )
  }

  /**
   * Starts a flow to log a user out of and clear the existing moneytree
   * sessions.
   *
   * @param [activity] The activity that will be used to start the flow
   */
  fun logout(
    activity: Activity,
  ) {
    val uri = MyAccountResource(
      configuration = configuration,
    ).logoutUri()
    activity.startSaga(
      configuration,
      saga = LinkSaga.Logout,
      steps = listOf(
        LogoutAction(
          redirect = uri,
        )
      ),
    )
  }

  /**
   * Starts a flow for opening up the moneytree vault. If there is no
   * Moneytree token yet, one is obtained before the vault is opened.
   *
   * @param [activity] The activity that will be used to start the flow
   * @param [request] a context about why the vault is being opened
   */
  fun openVaultPage(activity: Activity, request: LinkRequestContext) {
    // When a token already exists the vault opens directly; otherwise a Moneytree token is
    // obtained first, with the request's email prefilled.
    validateMTToken(
      hasSdkToken = {
        activity.startSaga(
          configuration,
          saga = LinkSaga.Vault,
          steps = listOf<LinkSagaAction>(
            request.toOpenVaultAction(),
          ),
        )
      },
      noSdkToken = {
        activity.startSaga(
          configuration,
          saga = LinkSaga.Vault,
          options = LinkOptions(
            email = request.userEmail,
          ),
          steps = listOf<LinkSagaAction>(
            ObtainMoneytreeTokenAction.create(
              config = mtPkceConfig(),
            ),
            request.toOpenVaultAction(),
          ),
        )
      },
      actionIfError = { InternalHandler.getActionHandler().onError(it) },
    )
  }

  @Suppress("SameParameterValue")
  internal fun validateMTToken(
    hasSdkToken: (OAuthCredential) -> Unit,
    noSdkToken: () -> Unit,
    actionIfError: (MoneytreeLinkException) -> Unit,
    tokenStorage: TokenStorage = TokenStorage.shared,
    tokenApi: TokenApi = TokenApi(configuration, tokenStorage),
    now: () -> Long = { System.currentTimeMillis() },
  ) {
    // The stored Moneytree token decides the branch: absent goes to noSdkToken, still viable goes
    // straight to hasSdkToken, and an expired token is either dropped or refreshed depending on
    // stayLoggedIn.
    val moneytreeToken = tokenStorage.galleRioToken()
    when {
      moneytreeToken == null -> noSdkToken()
      moneytreeToken.isViable(now) -> hasSdkToken(moneytreeToken)
      // With stayLoggedIn false an expired token is never refreshed; all stored tokens are cleared
      // first so the noSdkToken path starts from empty storage.
      !stayLoggedIn -> {
        tokenStorage.clearTokens()
        noSdkToken()
      }
      else -> {
        // On a successful refresh every session plugin is told about the new access token and
        // resource server before hasSdkToken runs, so plugins never lag behind the caller. A
        // failed refresh only reaches actionIfError; neither token callback runs.
        with(tokenApi) {
          tokenRefresh(
            refreshToken = moneytreeToken.refreshToken,
            success = {
              sessionPlugins.forEach { plugin ->
                plugin.newSession(
                  accessToken = it.accessToken,
                  resourceServer = it.resourceServer
                )
              }
              hasSdkToken(it)
            },
            failure = { actionIfError(it) },
            tokenType = LinkTokenType.Moneytree
          )
        }
      }
    }
  }

  /**
   * Attempts to consume the magic link part of the [uri] that was delivered
   * as part of the magic link flow. The `url` query parameter of the [uri]
   * carries the URL-safe Base64 encoded magic link.
   *
   * @param [activity] the activity which triggered the deep link and that is available to use
   * @param [uri] the uri associated with the deep link
   */
  fun consumeMagicLink(activity: Activity, uri: Uri) {
    // Anything that is not an HTTPS URL is rejected before its query is read.
    if (!URLUtil.isHttpsUrl(uri.toString())) {
      InternalHandler.getActionHandler().onError(
        MoneytreeLinkException.toException(
          linkError = LinkError.INVALID_DEEP_LINK_URL,
          cause = IllegalArgumentException(
            "The URI was not a valid HTTPS URL."
          )
        )
      )
      return
    }

    // The `url` parameter is URL-safe Base64; a missing parameter ends up as a null resolvedUrl
    // and is reported the same way as an undecodable one.
    val url = uri.getQueryParameter("url")
    val resolvedUrl = if (url != null) {
      runCatching { Base64.decode(url.toByteArray(), Base64.URL_SAFE) }.getOrNull()?.let { decodedUrl ->
        Uri.parse(String(decodedUrl))
      }
    } else {
      null
    }

    // Both a missing and an undecodable magic link report INVALID_DEEP_LINK_URL and stop before
    // any saga starts.
    if (resolvedUrl == null) {
      InternalHandler.getActionHandler().onError(
        MoneytreeLinkException.toException(
          linkError = LinkError.INVALID_DEEP_LINK_URL,
          cause = IllegalArgumentException(
            missingUrlMessage(uri)
          )
        )
      )
      return
    }

    activity.startSaga(
      configuration,
      saga = LinkSaga.AuthMagicLink,
      steps = listOf(
        ConsumeMagicLinkAction(
          magicLink = resolvedUrl,
          coreClientId = configuration.clientId,
          mtClientId = configuration.getSdkClientId(),
          customSchemeUriPrefix = configuration.customSchemeUriPrefix,
        )
      ),
    )
  }

  /**
   * Builds a client for a different configuration while carrying over the plugins and the
   * stayLoggedIn setting.
   */
  fun copy(
    configuration: MoneytreeLinkConfiguration,
  ) = MoneytreeLinkMobileClient(
    configuration = configuration,
    sessionPlugins = sessionPlugins,
    stayLoggedIn = stayLoggedIn,
  )

  private fun mtPkceConfig(): PKCEConfig = PKCEConfig(
    clientId = configuration.getSdkClientId(),
    redirectUri = "${configuration.customSchemeUriPrefix}mt/oauth",
  )

  private fun corePkceConfig(): PKCEConfig = PKCEConfig(
    clientId = configuration.clientId,
    redirectUri = "${configuration.customSchemeUriPrefix}core/oauth",
  )

  companion object {

    internal const val TAG = "MoneytreeLinkMobile"

    // The offending URI is included in the message so the rejected deep link can be seen in the
    // error.
    internal fun missingUrlMessage(uri: Uri?): String {
      return "The intent data URL was missing the query parameter url." +
          "\n\nData given was $uri"
    }
  }
}
