/*
 * Callbacks for connection, disconnection, command outcomes, auth key retrieval and signal
 * strength. Command results carry the action but not the terminal.
 */
package com.syleno.blesdk.ctg

interface BleListener {
    fun onTerminalConnected(terminal: BleTerminal)

    fun onTerminalConnectionFailed(terminal: BleTerminal, status: BleConnectionStatus)

    fun onTerminalCommandResult(action: BleAction, result: BleActionResult)

    fun onTerminalDisconnected(terminal: BleTerminal)

    fun onGetAuthKey(terminal: BleTerminal, result: GetAuthKeyResult)

    fun onSignalStrength(strength: BleSignalStrength)
}
