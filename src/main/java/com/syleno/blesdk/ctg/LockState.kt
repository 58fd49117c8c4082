/*
 * Lock status values, with UNKNOWN alongside locked and unlocked.
 */
package com.syleno.blesdk.ctg

enum class LockState {
    LOCKED,
    UNLOCKED,
    UNKNOWN
}
