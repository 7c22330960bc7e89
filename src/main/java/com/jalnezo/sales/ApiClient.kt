/*
 * Builds one shared Retrofit client for JalneZoApi at BASE_URL, with Gson for JSON and OkHttp
 * logging of full request and response bodies.
 */
package com.jalnezo.sales

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The sales.server system property, when set, overrides the built-in default server address.
 */
val BASE_URL = System.getProperty("sales.server", "http://203.0.113.10:5008/")

object ApiClient {

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BODY
        // Masked in the logs because callers send the Bearer token in this header.
        redactHeader("Authorization")
    }

    private val client = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .build()

    val api: JalneZoApi by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(JalneZoApi::class.java)
    }
}
