package com.syleno.blesdk.api.model.request

import com.google.gson.annotations.SerializedName

/**
 * Base object of the JSON-RPC POST requests to the backend.
 */
data class BaseRequest<T>(
    @SerializedName("method") val method:String,
    @SerializedName("id") val id:Long = 10,
    @SerializedName("params") val params: List<T>?,
    @SerializedName("version") val version:String = "2.0"
)
