package com.syleno.blesdk.api

/**
 * Retrofit service of the backend; created by [NetworkInstance.apiService]. No endpoint is
 * called through it yet, so it declares none.
 */
interface ApiService
