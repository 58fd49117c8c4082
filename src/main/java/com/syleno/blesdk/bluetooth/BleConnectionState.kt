/*
 * Two-value connection status for a peripheral.
 */
package com.syleno.blesdk.bluetooth

/**
 * It has no intermediate connecting state.
 */
enum class BleConnectionState {
    CONNECTED,
    DISCONNECTED
}
