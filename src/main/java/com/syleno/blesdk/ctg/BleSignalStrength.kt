/*
 * Coarse signal levels passed to onSignalStrength, plus an UNKNOWN value.
 */
package com.syleno.blesdk.ctg

enum class BleSignalStrength {
    UNKNOWN,
    STRONG,
    GOOD,
    WEAK
}
