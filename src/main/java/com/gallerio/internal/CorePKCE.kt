/*
 * Holds one PKCE code verifier with its config, derives the code challenge from it, and builds the
 * token exchange request with that same verifier. It can be stored with kotlinx serialization,
 * which keeps only the config and the verifier. It can also be parcelled by writing the config and
 * then the verifier, and CREATOR reads them back in that order.
 */
package com.gallerio.internal

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
internal class CorePKCE(
    private val pkceConfig: PKCEConfig,
    /**
     * Generated once per instance and kept when stored or parcelled, so the challenge and the
     * later token request always use the same verifier.
     */
    private val codeVerifier: String = AlgorithmHelper().generateCodeVerifier(),
) : PKCE, Parcelable {

    @Transient
    private val algorithmHelper = AlgorithmHelper()

    /**
     * Transient, so it is not stored and is recomputed from the verifier each time an instance is
     * built.
     */
    @Transient
    override val codeChallenge: String = algorithmHelper.generateCodeChallenge(codeVerifier)

    override fun tokenRequest(code: String) = TokenExchangeRequest(
        clientId = pkceConfig.clientId,
        code = code,
        codeVerifier = codeVerifier,
        redirectUri = pkceConfig.redirectUri,
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        pkceConfig.writeToParcel(dest, flags)
        dest.writeString(codeVerifier)
    }

    override fun describeContents() = 0

    companion object {
        fun create(config: PKCEConfig) = CorePKCE(config)

        @JvmField
        val CREATOR = object : Parcelable.Creator<CorePKCE> {
            // Reads must mirror writeToParcel: the config first, then the verifier string.
            override fun createFromParcel(parcel: Parcel) =
                CorePKCE(PKCEConfig.CREATOR.createFromParcel(parcel), parcel.readString()!!)

            override fun newArray(size: Int): Array<CorePKCE?> = arrayOfNulls(size)
        }
    }
}
