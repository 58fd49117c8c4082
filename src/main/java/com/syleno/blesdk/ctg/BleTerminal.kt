/*
 * Connects the public API to the backend and the BLE layer for one terminal id. getAuthKey fetches
 * the key over HTTP and saves it in the default shared preferences. scanAndConnectToPeripheral
 * reads that saved key back, so it must come after a successful fetch. BleCentral scans for a
 * device named after terminalId and hands the match to peripheralCallback, which keeps the
 * peripheral only once auth succeeds. sendAction maps a public action to an internal command, and
 * the reply comes back through onPeripheralNotify, which maps it back to the action and may update
 * lockState.
 */
package com.syleno.blesdk.ctg

import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.syleno.blesdk.api.InternalException
import com.syleno.blesdk.bluetooth.BleCentral
import com.syleno.blesdk.bluetooth.BleCentralCallback
import com.syleno.blesdk.bluetooth.BleInternalCommand
import com.syleno.blesdk.bluetooth.BlePeripheral
import com.syleno.blesdk.bluetooth.BlePeripheralCallback
import com.syleno.blesdk.bluetooth.BleResponse
import com.syleno.blesdk.bluetooth.toLockState
import com.syleno.blesdk.repository.HttpConectionAuthKeyRepository
import com.syleno.blesdk.utils.isConnected

/**
 * One vehicle terminal, made by [BleService.getTerminal]; every result reaches [bleListener].
 */
class BleTerminal(
    private val context: Context,
    private val vendorId: String,
    private val apiKey: String,
    val terminalId: String
) {
    /**
     * While this is null, every result is dropped without a trace.
     */
    var bleListener: BleListener? = null

    /**
     * Changes only when a command reply parses as a VehicleState; any other reply leaves it as it
     * was.
     */
    var lockState = LockState.UNKNOWN
        private set

    // Set once authenticated, cleared when disconnected.
    private var peripheral: BlePeripheral? = null

    /**
     * Used in both directions: sendAction looks up the command for an action, and
     * onPeripheralNotify finds the action whose command id matches a reply.
     */
    private val commands = mapOf(
        BleAction.LOCK to BleInternalCommand.LOCK_VEHICLE,
        BleAction.UNLOCK to BleInternalCommand.UNLOCK_VEHICLE,
        BleAction.HEADLIGHT to BleInternalCommand.VEHICLE_ACTION_1,
        BleAction.HORN to BleInternalCommand.VEHICLE_ACTION_2,
        BleAction.GET_LOCK_STATE to BleInternalCommand.VEHICLE_LOCK_STATE
    )

    /**
     * Each terminal's key is one entry, named PREFS_AUTH_KEY followed by terminalId.
     */
    private val preferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Fetches the terminal's auth key from the backend and saves it for
     * [Constants.PREFS_AUTH_KEY] + terminalId; the result goes to [BleListener.onGetAuthKey].
     */
    fun getAuthKey() {
        // Checked before any request, so without a network the listener hears at once, on the
        // caller's thread.
        if (!context.isConnected()) {
            bleListener?.onGetAuthKey(this, GetAuthKeyResult.NoInternetConnection)
            return
        }
        HttpConectionAuthKeyRepository.get(terminalId, vendorId, apiKey, { authKey ->
            if (authKey.isBlank()) {
                bleListener?.onGetAuthKey(this, GetAuthKeyResult.KeyNotFound)
            } else {
                preferences.edit().putString(Constants.PREFS_AUTH_KEY + terminalId, authKey).apply()
                bleListener?.onGetAuthKey(this, GetAuthKeyResult.Success)
            }
        }, { error ->
            val result = when (error) {
                is InternalException.ServerError -> GetAuthKeyResult.ServerError(error.message)
                // Each error type maps to one result; ServerError keeps the error's message.
                InternalException.KeyNotFound -> GetAuthKeyResult.KeyNotFound
            }
            bleListener?.onGetAuthKey(this, result)
        })
    }

    /**
     * Scans for this terminal with the saved auth key, then connects and authenticates; the
     * result goes to [BleListener.onTerminalConnected] or [BleListener.onTerminalConnectionFailed].
     */
    fun scanAndConnectToPeripheral() {
        val authKey = preferences.getString(Constants.PREFS_AUTH_KEY + terminalId, null)
        // With no saved key no scan is started.
        if (authKey == null) {
            bleListener?.onTerminalConnectionFailed(this, BleConnectionStatus.AUTH_FAILED)
            return
        }
        // Scans by name for terminalId alone and hands along the saved key for the peripheral's
        // auth.
        BleCentral.shared.scanPeripheralByNames(listOf(terminalId), authKey, object : BleCentralCallback() {
            override fun onScanFailed(status: BleConnectionStatus) {
                bleListener?.onTerminalConnectionFailed(this@BleTerminal, status)
            }

            override fun onDiscoverPeripheral(peripheral: BlePeripheral) {
            }

            override fun onDiscoverSpecificPeripheral(peripheral: BlePeripheral) {
                // Only the match for terminalId is connected; onDiscoverPeripheral ignores every
                // other device.
                peripheral.connect(context, peripheralCallback)
            }
        })
    }

    /**
     * Sends [action] to the connected terminal; the result goes to
     * [BleListener.onTerminalCommandResult], FAILED at once when not connected.
     */
    fun sendAction(action: BleAction) {
        // Copied to a local because a mutable property cannot be smart-cast after the null check.
        val peripheral = peripheral
        if (peripheral == null) {
            bleListener?.onTerminalCommandResult(action, BleActionResult.FAILED)
            return
        }
        // getValue throws for an action with no entry in commands.
        peripheral.send(commands.getValue(action))
    }

    fun disconnect() {
        // Does nothing when not connected; peripheral is cleared only when the disconnect event
        // arrives, not here.
        peripheral?.disconnect()
    }

    private val peripheralCallback = object : BlePeripheralCallback() {
        override fun onPeripheralConnected(peripheral: BlePeripheral) {
            // Reached only after AUTH_2 succeeds, so sendAction never reaches a peripheral that
            // has not authenticated.
            this@BleTerminal.peripheral = peripheral
            bleListener?.onTerminalConnected(this@BleTerminal)
        }

        override fun onPeripheralConnectionFailed(peripheral: BlePeripheral, status: BleConnectionStatus) {
            bleListener?.onTerminalConnectionFailed(this@BleTerminal, status)
        }

        override fun onPeripheralDisconnected(peripheral: BlePeripheral) {
            this@BleTerminal.peripheral = null
            bleListener?.onTerminalDisconnected(this@BleTerminal)
        }

        override fun onPeripheralSignalUpdate(strength: BleSignalStrength) {
            bleListener?.onSignalStrength(strength)
        }

        override fun onPeripheralNotify(command: Byte, response: BleResponse) {
            // A reply whose command id matches no action is dropped without a callback.
            val action = commands.entries.firstOrNull { it.value.commandId == command }?.key ?: return
            // Example: a GET_LOCK_STATE reply "YHIGH" parses as VehicleState.Locked, sets
            // lockState to LOCKED and reports SUCCESS; "Y" reports SUCCESS without touching
            // lockState; any other response, such as "Z", reports FAILED.
            val result = when (response) {
                BleResponse.Command.Success -> BleActionResult.SUCCESS
                is BleResponse.VehicleState -> {
                    lockState = response.toLockState()
                    BleActionResult.SUCCESS
                }
                else -> BleActionResult.FAILED
            }
            bleListener?.onTerminalCommandResult(action, result)
        }

        override fun onPeripheralWrite(peripheral: BlePeripheral, characteristic: BluetoothGattCharacteristic, status: Int) {
        }
    }
}
