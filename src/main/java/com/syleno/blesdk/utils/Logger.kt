package com.syleno.blesdk.utils

/**
 * Calls to d return at once, so callers may pass any message freely.
 */
class Logger {
    companion object {
        // Logging output is disabled.
        fun d(tag: String?, message: String) {
        }
    }
}
