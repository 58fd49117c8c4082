/*
 * Lazily builds one shared Retrofit client with a Gson converter and a fixed base URL. Each read
 * of apiService creates a new ApiService from that client.
 */
package com.syleno.blesdk.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Base retrofit object containing the URL configuration.
 */
object NetworkInstance {
    private val BASE_URL = "https://apps.fleet.example/fleetmobilev2_dev/src/jsonrpc/index.php/"
    private var instance: Retrofit? = null
    private val sLock = Any()
    private fun getInstance(): Retrofit {
        synchronized(
            sLock
        ) {
            // The check runs under sLock, so concurrent first calls build only one client.
            if (null == instance) {
                instance = Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
            }
            return instance!!
        }
    }

    val apiService: ApiService
        get() = getInstance().create(ApiService::class.java)
}
