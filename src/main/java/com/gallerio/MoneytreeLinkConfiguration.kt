package com.gallerio

import android.os.Parcelable
import com.gallerio.module.MoneytreeLinkModule
import kotlinx.parcelize.Parcelize

/**
 * What the host app gives [MoneytreeLink.init]. customSchemeUriPrefix is the app scheme the
 * browser returns to (e.g. "gallerioapp://"); redirectUri, when set, is the host's own server
 * redirect for the client token.
 */
@Parcelize
class MoneytreeLinkConfiguration @JvmOverloads constructor(
    val clientId: String,
    val scope: String,
    val customSchemeUriPrefix: String,
    val linkEnvironment: LinkEnvironment = LinkEnvironment.Production,
    val redirectUri: String? = null,
    val modules: List<MoneytreeLinkModule.Factory> = emptyList(),
) : Parcelable
