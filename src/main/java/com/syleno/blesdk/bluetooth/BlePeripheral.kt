package com.syleno.blesdk.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt

/**
 * One BLE terminal found by [BleCentral]; reports its link's lifecycle to [BleCentral] through
 * [InternalConnectionCallback].
 */
class BlePeripheral(
    val device: BluetoothDevice,
    private val internalConnectionCallback: InternalConnectionCallback,
    private val authKey: String
) {
    interface InternalConnectionCallback {
        fun onConnected(peripheral: BlePeripheral)

        fun onDisconnected(peripheral: BlePeripheral)
    }

    private var gatt: BluetoothGatt? = null

    fun disconnect() {
        gatt?.disconnect()
        gatt?.close()
    }
}
