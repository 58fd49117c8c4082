/*
 * Gson-mapped reply envelope carrying an optional id, a typed result, and error details.
 */
package com.syleno.blesdk.api.model.response

import com.google.gson.annotations.SerializedName

/**
 * Only error and errorCode are non-nullable; id, result and msg may be null.
 */
data class BaseResponse<T>(
        @SerializedName("id")
        val id: String?,
        @SerializedName("result")
        val result: T?,
        @SerializedName("error")
        val error: Boolean,
        @SerializedName("msg")
        val msg: String?,
        @SerializedName("errorCode")
        val errorCode: Int)
