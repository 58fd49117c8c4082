/*
 * Auth key fetch outcome: success, not found, no connection, or server error with optional
 * message.
 */
package com.syleno.blesdk.ctg

sealed class GetAuthKeyResult {
    object Success : GetAuthKeyResult()
    object KeyNotFound : GetAuthKeyResult()
    object NoInternetConnection : GetAuthKeyResult()
    data class ServerError(val message: String?) : GetAuthKeyResult()
}
