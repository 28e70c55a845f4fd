/*
 * Uri.Builder extensions that skip an append when its value is null, plus appendConfigs, which
 * packs SDK metadata and flow options into one configs query parameter.
 */
package com.gallerio.internal

import android.net.Uri
import com.gallerio.BuildConfig
import com.gallerio.MoneytreeLinkConfiguration

/**
 * @see Uri.Builder.appendQueryParameter
 */
internal fun Uri.Builder.notNullAppendQueryParameter(name: String, value: String?): Uri.Builder {
    return if (value == null) this else appendQueryParameter(name, value)
}

internal fun Uri.Builder.appendPairListAsQueryParameters(pairs: List<Pair<String, String>>): Uri.Builder {
    // Pairs are appended in list order; a repeated name adds another parameter instead of
    // replacing the earlier one.
    pairs.forEach{ appendPairAsQueryParameter(it) }
    return this
}

/**
 * @see Uri.Builder.appendQueryParameter
 */
internal fun Uri.Builder.appendPairAsQueryParameter(pair: Pair<String, String>?): Uri.Builder {
    return if (pair == null) this else appendQueryParameter(pair.first, pair.second)
}

/**
 * @see Uri.Builder.appendEncodedPath
 */
internal fun Uri.Builder.notNullAppendEncodedPath(value: String?): Uri.Builder {
    return if (value == null) this else appendEncodedPath(value)
}

/**
 * Adds the `configs` parameter: the SDK's platform and version, then each option that is set,
 * as one encoded query string.
 */
internal fun Uri.Builder.appendConfigs(
    configuration: MoneytreeLinkConfiguration,
    authAction: AuthAction? = null,
    hideBackButtonAndLegalFooter: Boolean = false,
    isNewSession: Boolean = false,
    userEmail: String? = null,
    forceLogout: Boolean = false,
): Uri.Builder {
    // A flag is sent as "true" only when it is set, and false flags are left out. With only
    // isNewSession set, the inner query is
    // sdk_platform=android&sdk_version=<version>&is_new_session=true.
    val configs = Uri.Builder()
        .appendQueryParameter("sdk_platform", "android")
        .appendQueryParameter("sdk_version", BuildConfig.SDK_VERSION)
        .notNullAppendQueryParameter("auth_action", authAction?.value)
        .notNullAppendQueryParameter("hide_back_button_and_legal_footer", "true".takeIf { hideBackButtonAndLegalFooter })
        .notNullAppendQueryParameter("is_new_session", "true".takeIf { isNewSession })
        .notNullAppendQueryParameter("email", userEmail)
        .notNullAppendQueryParameter("force_logout", "true".takeIf { forceLogout })
        .build()
    // The inner query is already encoded, and appendQueryParameter encodes it again. Its & and =
    // become %26 and %3D, so the whole string travels as the single value of configs.
    return appendQueryParameter("configs", configs.encodedQuery)
}
