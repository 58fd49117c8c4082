/*
 * Actions whose outcome is reported through onTerminalCommandResult.
 */
package com.syleno.blesdk.ctg

enum class BleAction {
    LOCK,
    UNLOCK,
    HEADLIGHT,
    HORN,
    GET_LOCK_STATE,
}
