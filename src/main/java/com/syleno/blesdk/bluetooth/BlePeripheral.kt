/*
 * Runs one terminal's link from GATT connect to authenticated commands. Once the link is up it
 * discovers services, finds the one characteristic and enables notifications on it; when that
 * descriptor write lands it starts a two-step auth. AUTH_1 carries randomData encrypted with key,
 * the terminal's AUTH_1 reply is answered with AUTH_2, and an AUTH_2 reply that parses as Success
 * makes the link usable. Notifications are joined in buffer until PacketCreator sees a whole
 * packet, and after auth and after every command reply the RSSI is read and reported as a
 * strength.
 */
package com.syleno.blesdk.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.syleno.blesdk.ctg.BleConnectionStatus
import com.syleno.blesdk.ctg.BleSignalStrength
import com.syleno.blesdk.utils.Logger
import com.syleno.blesdk.utils.toHex
import java.security.SecureRandom
import java.util.UUID

/**
 * One BLE terminal found by [BleCentral]: connects, authenticates with [authKey] and sends
 * commands, reporting to the [BlePeripheralCallback] given to [connect]. Its link's lifecycle
 * goes to [BleCentral] through [InternalConnectionCallback].
 */
class BlePeripheral(
    val device: BluetoothDevice,
    private val internalConnectionCallback: InternalConnectionCallback,
    private val authKey: String
) {
    /**
     * onConnected fires when the GATT link comes up, before discovery and auth; the
     * BlePeripheralCallback only hears of the link once auth has succeeded.
     */
    interface InternalConnectionCallback {
        fun onConnected(peripheral: BlePeripheral)

        fun onDisconnected(peripheral: BlePeripheral)
    }

    companion object {
        private val TAG = BlePeripheral::class.java.simpleName

        private val SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
        private val CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
        private val CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    private val packetCreator = PacketCreator()

    /**
     * Computed on first use, which is the AUTH_1 write in onDescriptorWrite; this gives the key
     * bytes that the encryptAuth calls take.
     */
    private val key by lazy { authKey.toHex() }

    private var gatt: BluetoothGatt? = null

    private var characteristic: BluetoothGattCharacteristic? = null

    private var callback: BlePeripheralCallback? = null

    // Fresh for each connection's auth.
    private val randomData = ByteArray(16)

    // Notifications collect here until they make a whole packet.
    private var buffer = ByteArray(0)

    fun connect(context: Context, callback: BlePeripheralCallback) {
        Logger.d(TAG, "Connecting to ${device.address} ...")
        this.callback = callback
        // autoConnect is false, so this is a direct connection attempt; the returned handle is
        // kept so disconnect can reach it before onConnectionStateChange stores the handle again.
        gatt = device.connectGatt(context, false, gattCallback)
    }

    /**
     * Sends [command] with an empty payload; the reply reaches [BlePeripheralCallback.onPeripheralNotify].
     */
    fun send(command: BleInternalCommand) {
        // write drops the packet while no characteristic is known, so a command sent before
        // discovery finishes goes nowhere and no reply follows.
        write(packetCreator.create(command, ByteArray(0)))
    }

    fun disconnect() {
        gatt?.disconnect()
        gatt?.close()
    }

    private fun write(packet: ByteArray) {
        // characteristic is set only in onServicesDiscovered, after notifications have been turned
        // on for it.
        val characteristic = characteristic ?: return
        gatt?.writeCharacteristic(characteristic, packet, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
    }

    private fun fail(status: BleConnectionStatus) {
        Logger.d(TAG, "Connection to ${device.address} failed: $status")
        // The callback hears of the failure before the link is torn down.
        callback?.onPeripheralConnectionFailed(this, status)
        disconnect()
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Any non-success status counts as a failed connect, whatever newState says.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(BleConnectionStatus.CONNECT_FAILED)
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                this@BlePeripheral.gatt = gatt
                internalConnectionCallback.onConnected(this@BlePeripheral)
                // Discovery carries the chain on in onServicesDiscovered.
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                internalConnectionCallback.onDisconnected(this@BlePeripheral)
                callback?.onPeripheralDisconnected(this@BlePeripheral)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val characteristic = gatt.getService(SERVICE_UUID)?.getCharacteristic(CHARACTERISTIC_UUID)
            val descriptor = characteristic?.getDescriptor(CCCD_UUID)
            // A null descriptor covers a missing service, characteristic or descriptor alike;
            // setCharacteristicNotification only enables local delivery, and the descriptor write
            // below asks the terminal to send.
            if (status != BluetoothGatt.GATT_SUCCESS || descriptor == null ||
                !gatt.setCharacteristicNotification(characteristic, true)
            ) {
                fail(BleConnectionStatus.DISCOVER_SERVICE_FAILED)
                return
            }
            this@BlePeripheral.characteristic = characteristic
            gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        }

        // Notifications are on: start the auth.
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // randomData must stay unchanged until the AUTH_2 write, which uses the same bytes to
            // answer the terminal's reply.
            SecureRandom().nextBytes(randomData)
            // Drops bytes left over from an earlier link, so the first reply starts a fresh
            // packet.
            buffer = ByteArray(0)
            write(packetCreator.create(BleInternalCommand.VEHICLE_AUTH_1, packetCreator.encryptAuthV1(randomData, key)))
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            callback?.onPeripheralWrite(this@BlePeripheral, characteristic, status)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            buffer += value
            // Partial packet: keep the bytes and wait for the next notification.
            if (!packetCreator.isComplete(buffer)) return
            val (command, payload) = packetCreator.decode(buffer)
            buffer = ByteArray(0)
            when (command) {
                // The terminal's AUTH_1 reply payload becomes the input of AUTH_2, encrypted with
                // the same randomData and key.
                BleInternalCommand.VEHICLE_AUTH_1.commandId -> write(
                    packetCreator.create(BleInternalCommand.VEHICLE_AUTH_2, packetCreator.encryptAuthV2(randomData, key, payload))
                )
                // The reply is read as text; only a payload that toBleResponse maps to
                // Command.Success, such as "Y", opens the terminal, and anything else fails with
                // AUTH_FAILED.
                BleInternalCommand.VEHICLE_AUTH_2.commandId -> if (String(payload).toBleResponse() == BleResponse.Command.Success) {
                    callback?.onPeripheralConnected(this@BlePeripheral)
                    gatt.readRemoteRssi()
                } else {
                    fail(BleConnectionStatus.AUTH_FAILED)
                }
                else -> {
                    // Every other command id is passed up with its parsed reply; BleTerminal
                    // matches the id to an action.
                    callback?.onPeripheralNotify(command, String(payload).toBleResponse())
                    gatt.readRemoteRssi()
                }
            }
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            callback?.onPeripheralSignalUpdate(
                when {
                    // Each threshold includes its bound: -60 is STRONG, -61 through -80 is GOOD,
                    // and -81 or lower is WEAK.
                    status != BluetoothGatt.GATT_SUCCESS -> BleSignalStrength.UNKNOWN
                    rssi >= -60 -> BleSignalStrength.STRONG
                    rssi >= -80 -> BleSignalStrength.GOOD
                    else -> BleSignalStrength.WEAK
                }
            )
        }
    }
}
