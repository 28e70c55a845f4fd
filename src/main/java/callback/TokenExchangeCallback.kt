/*
 * Sorts a Retrofit token exchange outcome: a successful response with a body goes to onSuccess,
 * and anything else becomes a TokenError for onError.
 */
package callback

import com.gallerio.auth.model.OAuthCredential
import com.gallerio.internal.TokenError
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Hands the credential of a token exchange to exactly one of the two callbacks.
 */
internal class TokenExchangeCallback(
    private val onSuccess: (OAuthCredential) -> Unit,
    private val onError: (Throwable) -> Unit,
) : Callback<OAuthCredential> {
    override fun onResponse(call: Call<OAuthCredential>, response: Response<OAuthCredential>) {
        val body = response.body()
        when {
            // A 2xx response with no body falls through, so a bodiless 200 reports "Token exchange
            // failed with 200."
            response.isSuccessful && body != null -> onSuccess(body)
            response.code() == 401 -> onError(TokenError.Unauthorized)
            else -> onError(TokenError.UnexpectedResponse("Token exchange failed with ${response.code()}."))
        }
    }

    /**
     * A transport failure keeps its throwable as the cause.
     */
    override fun onFailure(call: Call<OAuthCredential>, t: Throwable) {
        onError(TokenError.UnexpectedResponse(cause = t))
    }
}
