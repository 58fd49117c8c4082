/*
 * Holds a terminal id that Gson serialises under the key terminal_id.
 */
package com.syleno.blesdk.api.model.request

import com.google.gson.annotations.SerializedName

data class GetAuthKeyRequest(
    @SerializedName("terminal_id") val terminalId: String
)
