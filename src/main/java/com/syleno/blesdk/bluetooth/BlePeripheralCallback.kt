/*
 * Listener for peripheral events: connection outcomes, signal strength changes, notifications and
 * write completions. Every method is abstract, so a subclass must implement all six.
 */
package com.syleno.blesdk.bluetooth

import android.bluetooth.BluetoothGattCharacteristic
import com.syleno.blesdk.ctg.BleConnectionStatus
import com.syleno.blesdk.ctg.BleSignalStrength

abstract class BlePeripheralCallback {
    abstract fun onPeripheralConnected(peripheral: BlePeripheral)

    abstract fun onPeripheralConnectionFailed(peripheral: BlePeripheral, status: BleConnectionStatus)

    abstract fun onPeripheralDisconnected(peripheral: BlePeripheral)

    abstract fun onPeripheralSignalUpdate(strength: BleSignalStrength)

    /**
     * The command arrives as a raw byte, paired with the BleResponse value for that notification.
     */
    abstract fun onPeripheralNotify(command: Byte, response: BleResponse)

    abstract fun onPeripheralWrite(peripheral: BlePeripheral, characteristic: BluetoothGattCharacteristic, status: Int)
}
