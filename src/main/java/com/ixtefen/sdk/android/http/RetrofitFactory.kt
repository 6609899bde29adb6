package com.ixtefen.sdk.android.http

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitFactory {
    /** A Retrofit on the host's current base URL and the shared client, with Gson. */
    fun getRetrofit(type: ApiHostType): Retrofit =
        Retrofit.Builder()
            .baseUrl(ApiHostManager.getHost(type).baseUrl().trimEnd('/') + "/")
            .client(HttpClientManager.okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
}
