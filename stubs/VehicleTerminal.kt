// Stand-in for the vehicle terminal, a BLE device that can't be had here. Under Robolectric it
// advertises under its terminal id, serves the terminal's GATT service on each new connection,
// answers the auth and the commands, and keeps its own lock state. It is never part of the library.
package com.syleno.blesdk.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import com.syleno.blesdk.bluetooth.BleInternalCommand
import com.syleno.blesdk.bluetooth.PacketCreator
import org.robolectric.Shadows.shadowOf
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class VehicleTerminal(address: String, private val terminalId: String, authKey: String, private val rssi: Int) {
    private val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    private val key = authKey.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    private val handler = Handler(Looper.getMainLooper())
    private val packets = PacketCreator()
    private var on = false
    private var locked = false

    fun switchOn() {
        shadowOf(device).setName(terminalId)
        shadowOf(device).setGattConnectionInterceptor(::serve)
        on = true
        handler.post(::advertise)
    }

    fun switchOff() {
        on = false
    }

    private fun advertise() {
        if (!on) return
        val result = ScanResult(device, null, rssi, System.nanoTime())
        shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).scanCallbacks
            .forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        handler.postDelayed(::advertise, 1000)
    }

    private fun serve(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val characteristic = BluetoothGattCharacteristic(
            UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        characteristic.addDescriptor(
            BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE)
        )
        val service = BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(characteristic)
        shadow.setRssi(rssi)
        val app = shadow.gattCallback
        var challenge: ByteArray? = null
        var authenticated = false
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
                app.onDescriptorWrite(gatt, descriptor, status)

            override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(gatt, rssi, status)

            override fun onCharacteristicWrite(gatt: BluetoothGatt, written: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicWrite(gatt, written, status)
                val (command, payload) = packets.decode(written.value)
                val reply: ByteArray = when {
                    command == BleInternalCommand.VEHICLE_AUTH_1.commandId -> {
                        val random = ede(payload, Cipher.DECRYPT_MODE, Cipher.ENCRYPT_MODE)
                        challenge = ByteArray(16).also { SecureRandom().nextBytes(it) }
                        authenticated = false
                        ede(ByteArray(16) { i -> (challenge!![i].toInt() xor random[i].toInt()).toByte() })
                    }
                    command == BleInternalCommand.VEHICLE_AUTH_2.commandId -> {
                        authenticated = challenge?.contentEquals(ede(payload, Cipher.DECRYPT_MODE, Cipher.ENCRYPT_MODE)) == true
                        (if (authenticated) "Y" else "Z").toByteArray()
                    }
                    !authenticated -> "X".toByteArray()
                    else -> command(command).toByteArray()
                }
                // A notification carries at most 20 bytes, as with the default MTU.
                packets.create(command, reply).toList().chunked(20).forEach { chunk ->
                    handler.post { if (shadow.isConnected) app.onCharacteristicChanged(gatt, written, chunk.toByteArray()) }
                }
            }
        })
        handler.post { shadow.notifyConnection(device.address) }
    }

    private fun command(command: Byte): String = when (command) {
        BleInternalCommand.LOCK_VEHICLE.commandId -> "Y".also { locked = true }
        BleInternalCommand.UNLOCK_VEHICLE.commandId -> "Y".also { locked = false }
        BleInternalCommand.VEHICLE_ACTION_1.commandId, BleInternalCommand.VEHICLE_ACTION_2.commandId -> "Y"
        BleInternalCommand.VEHICLE_LOCK_STATE.commandId -> if (locked) "YHIGH" else "YLOW"
        else -> "Z"
    }

    /** E_A(D_B(E_A(x))) with the key's halves A and B; with the modes swapped, its inverse. */
    private fun ede(data: ByteArray, outer: Int = Cipher.ENCRYPT_MODE, inner: Int = Cipher.DECRYPT_MODE): ByteArray {
        val keyA = key.copyOfRange(0, 16)
        val keyB = key.copyOfRange(16, 32)
        return aes(outer, keyA, aes(inner, keyB, aes(outer, keyA, data)))
    }

    private fun aes(mode: Int, key: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/ECB/NoPadding").run {
            init(mode, SecretKeySpec(key, "AES"))
            doFinal(data)
        }
}
