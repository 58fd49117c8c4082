/*
 * Two-valued outcome passed with each action to onTerminalCommandResult.
 */
package com.syleno.blesdk.ctg

enum class BleActionResult {
    SUCCESS,
    FAILED
}
