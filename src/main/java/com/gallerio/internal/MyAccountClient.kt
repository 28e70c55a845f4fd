/*
 * Builds Retrofit API clients for two services, each on its own OkHttp client that carries
 * loggingInterceptor plus an optional extra interceptor. The lazy properties create one shared
 * client per service on first access. resourceApi(accessToken) builds a fresh client on every
 * call, with the token bound in.
 */
package com.gallerio.internal

import com.gallerio.LinkEnvironment
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit

internal class MyAccountClient(private val linkEnvironment: LinkEnvironment) {
    /**
     * Gets no extra interceptor, so its requests carry neither the SDK meta headers nor an
     * Authorization header.
     */
    val publicApi: PublicApi by lazy { createRetrofit(Service.MyAccount).create(PublicApi::class.java) }

    /**
     * Shared like publicApi; each call passes its own Authorization header.
     */
    val resourceApi: ResourceApi by lazy {
        createRetrofit(Service.LinkApi) { chain ->
            chain.proceed(chain.request().newBuilder().addSdkMetaHeaders().build())
        }.create(ResourceApi::class.java)
    }

    /**
     * Each call builds a new Retrofit and OkHttp client, and every request from it sends this
     * token.
     */
    fun resourceApi(accessToken: String): ResourceApi = createRetrofit(Service.LinkApi) { chain ->
        chain.proceed(
            with(chain.request().newBuilder()) {
                addHeader("Authorization", "Bearer $accessToken").addSdkMetaHeaders()
                build()
            }
        )
    }.create(ResourceApi::class.java)

    private fun createRetrofit(
        service: Service,
        interceptor: ((Interceptor.Chain) -> Response)? = null
    ): Retrofit =
        Retrofit.Builder()
            .baseUrl("https://${service.authority(linkEnvironment)}/")
            .addConverterFactory(json.asConverterFactory(jsonMediaType))
            .client(
                with(OkHttpClient.Builder()) {
                    addInterceptor(loggingInterceptor)
                    // Extra per-client interceptor, e.g. for the bearer token
                    if (interceptor != null) {
                        // Added after loggingInterceptor, which therefore sees each request before
                        // these headers are added.
                        addInterceptor { chain -> interceptor(chain) }
                    }
                    build()
                }
            ).build()

    companion object {
        private val jsonMediaType = "application/json".toMediaType()
    }
}
