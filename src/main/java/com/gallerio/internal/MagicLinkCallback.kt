/*
 * Reports a magic link request's Retrofit outcome to an optional completion listener. With a null
 * listener, the outcome is dropped.
 */
package com.gallerio.internal

import com.gallerio.LinkError
import com.gallerio.MoneytreeLinkException.Companion.toException
import com.gallerio.listener.Action
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class MagicLinkCallback(private val listener: Action.OnCompletionListener?) : Callback<ResponseBody> {
    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // Any 2xx counts as success, and other codes give FAILED_TO_GET_VALID_RESPONSE. A
        // transport failure gives SERVER_ERROR with its cause.
        if (response.isSuccessful) {
            listener?.onSuccess()
        } else {
            listener?.onError(LinkError.FAILED_TO_GET_VALID_RESPONSE.toException())
        }
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        listener?.onError(LinkError.SERVER_ERROR.toException(t))
    }
}
