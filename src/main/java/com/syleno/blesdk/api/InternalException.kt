package com.syleno.blesdk.api

/**
 * Internal error types: a server error carrying its message, or a missing key.
 */
internal sealed class InternalException {
    /**
     * The message may be null.
     */
    data class ServerError(val message: String?) : InternalException()
    object KeyNotFound : InternalException()
}
