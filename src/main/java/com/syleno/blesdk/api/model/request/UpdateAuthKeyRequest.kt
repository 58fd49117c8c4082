/*
 * Holds a value named terminalId that Gson serialises under the key registration.
 */
package com.syleno.blesdk.api.model.request

import com.google.gson.annotations.SerializedName

data class UpdateAuthKeyRequest(
    @SerializedName("registration") val terminalId: String
)
