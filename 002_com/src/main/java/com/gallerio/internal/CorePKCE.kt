package com.gallerio.internal

internal class CorePKCE(
    private val pkceConfig: PKCEConfig,
) : PKCE {

    private val algorithmHelper = AlgorithmHelper()
    /**
     * Generated once per instance, so the challenge and the later token request always use the
     * same verifier.
     */
    private val codeVerifier: String = algorithmHelper.generateCodeVerifier()

    override val codeChallenge: String = algorithmHelper.generateCodeChallenge(codeVerifier)

    /**
     * The exchange must send the verifier whose hash was sent earlier as the challenge.
     */
    override fun tokenRequest(code: String) = TokenExchangeRequest(
        clientId = pkceConfig.clientId,
        code = code,
        codeVerifier = codeVerifier,
        redirectUri = pkceConfig.redirectUri,
    )
}
