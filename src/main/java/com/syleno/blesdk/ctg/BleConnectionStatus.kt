/*
 * Failure reasons passed to onTerminalConnectionFailed: scan, pairing, discovery, connect, auth.
 */
package com.syleno.blesdk.ctg

enum class BleConnectionStatus {
    SCAN_FAILED,
    SCAN_TIMEOUT,
    PAIRING_FAILED,
    DISCOVER_SERVICE_FAILED,
    CONNECT_FAILED,
    AUTH_FAILED
}
