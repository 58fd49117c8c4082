package com.syleno.blesdk.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.os.Handler
import com.syleno.blesdk.ctg.BleConnectionStatus
import com.syleno.blesdk.utils.Logger
import java.util.concurrent.ConcurrentHashMap

class BleCentral {

    companion object {
        private val TAG = BleCentral::class.java.simpleName

        /**
         * Process-wide instance; scan state, callback and auth key are shared by every caller.
         */
        val shared = BleCentral()

        private const val SCAN_TIMER_DURATION = 10000L // 10s
    }

    /**
     * Keyed by device address; filled and emptied by the peripheral lifecycle callback below, so
     * discovery can reuse a live peripheral.
     */
    private val connectedPeripherals = ConcurrentHashMap<String, BlePeripheral>()

    private val bluetoothAdapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

    private var isScanning = false

    // Counts started scans, so a timeout only stops the scan that posted it.
    private var scanCount = 0

    private var searchedPeripheralNames = emptyList<String>()

    private var authKey = ""

    private var bleCentralCallback: BleCentralCallback? = null

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // An empty name list means scan everything and keep scanning until stopScan is called.
            if (searchedPeripheralNames.isEmpty()) {
                // scan all peripherals
                bleCentralCallback?.onDiscoverPeripheral(createPeripheral(result.device.address))
            } else { // scan a specific peripheral
                // Devices with no advertised name give null here and never match.
                if (searchedPeripheralNames.contains(result.device.name)) {
                    bleCentralCallback?.onDiscoverSpecificPeripheral(createPeripheral(result.device.address))
                    // Stopping here also makes the pending timeout in scanPeripheralByNames a
                    // no-op, since isScanning is false.
                    stopScan()  // stop scan because found what you expected
                }
            }

        }

        // Stop so isScanning is reset and a later scan request is not rejected.
        override fun onScanFailed(errorCode: Int) {
            Logger.d(TAG, "Scan failed because of ${scanErrorToString(errorCode)}")
            bleCentralCallback?.onScanFailed(BleConnectionStatus.SCAN_FAILED)
            stopScan()
        }
    }

    /**
     * Lifecycle callback from [BlePeripheral]
     * */
    private val internalConnectionCallback = object : BlePeripheral.InternalConnectionCallback {
        override fun onConnected(peripheral: BlePeripheral) {
            if (!connectedPeripherals.containsKey(peripheral.device.address)) {
                // If this device is not yet connected
                connectedPeripherals[peripheral.device.address] = peripheral
            }
        }

        override fun onDisconnected(peripheral: BlePeripheral) {
            if (connectedPeripherals.containsKey(peripheral.device.address)) {
                // remove device from the saved connected device
                connectedPeripherals.remove(peripheral.device.address)
            }
        }
    }

    /**
     * Stop communication
     * */
    fun disconnect() {
        Logger.d(TAG, "Disconnecting ..")
        // Locks the map so an iteration and clear are not interleaved with another disconnect
        // call; the lifecycle callbacks do not take this lock.
        synchronized(connectedPeripherals) {
            for ((_, peripheral) in connectedPeripherals) {
                peripheral.disconnect()
            }
            connectedPeripherals.clear()
        }
    }

    /**
     * Scan for specific peripherals. The scan process timeout after 10s.
     * @param names - List of the peripheral names you want to scan
     * @param authKey - auth key to access the phone ble
     * @param bleCentralCallback - define behavior when have specific peripheral
     */
    fun scanPeripheralByNames(names: List<String>, authKey: String, bleCentralCallback: BleCentralCallback) {
        // A second request while scanning is dropped silently; the earlier names, key and callback
        // stay in effect.
        if (isScanning) {
            Logger.d(TAG, "Your device is currently on scanning state ...")
            return
        }

        Logger.d(TAG, "Start scanning $names ... ")

        this.searchedPeripheralNames = names
        this.authKey = authKey
        this.bleCentralCallback = bleCentralCallback

        startScan()
        val scan = scanCount

        // Timeout fires after 10000 ms only if no match or failure stopped this scan first.
        // Handler() binds to the calling thread's looper, so this must be called from a looper
        // thread.
        Handler().postDelayed({
            if (isScanning && scan == scanCount) {
                this.bleCentralCallback?.onScanFailed(BleConnectionStatus.SCAN_TIMEOUT)
                stopScan()
            }
        }, SCAN_TIMER_DURATION)
    }

    /**
     * Scan for all peripherals. Callback [BleCentralCallback.onDiscoverPeripheral] will be invoked for each discovered peripheral
     * @param bleCentralCallback - receives each discovered peripheral
     */
    fun scanPeripheral(bleCentralCallback: BleCentralCallback) {
        if (isScanning) {
            Logger.d(TAG, "Your device is currently on scanning state ...")
            return
        }

        Logger.d(TAG, "Start scanning all peripherals ... ")

        // The auth key from the last named scan is kept and reused here.
        this.searchedPeripheralNames = emptyList()
        this.bleCentralCallback = bleCentralCallback

        startScan()
    }

    /**
     * Stop scan ble device
     */
    fun stopScan() {
        if (isScanning) {
            Logger.d(TAG, "Stop scanning devices")
            // Scanner is null when Bluetooth is off; the flag is still reset.
            bluetoothAdapter.bluetoothLeScanner?.stopScan(scanCallback)
            isScanning = false
        }
    }

    private fun startScan() {
        bluetoothAdapter.bluetoothLeScanner?.startScan(scanCallback)
        scanCount++
        // Set even when the scanner is null and no scan started, so later scans are refused until
        // stopScan.
        isScanning = true
    }

    /**
     * Create a new [BlePeripheral] with given device address. Or find it in the cached.
     * @throws IllegalArgumentException if given address is invalid
     * */
    private fun createPeripheral(address: String): BlePeripheral {
        val connectedPeripheral = connectedPeripherals[address] // check cached
        // Validated after the cache lookup; an invalid address throws inside the scan callback.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            throw IllegalArgumentException(
                    String.format(
                            "%s is not a valid bluetooth address. " +
                                    "Make sure all alphabetic characters are uppercase.",
                            address
                    )
            )
        }
        // A cached peripheral keeps the auth key it was created with, not the current one.
        return connectedPeripheral
                ?: BlePeripheral(bluetoothAdapter.getRemoteDevice(address), internalConnectionCallback, authKey) // else, create new one
    }

    private fun scanErrorToString(errorCode: Int): String {
        return when (errorCode) {
            ScanCallback.SCAN_FAILED_ALREADY_STARTED     -> "ALREADY STARTED"
            ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED -> "APPLICATION REGISTRATION FAILED"
            ScanCallback.SCAN_FAILED_INTERNAL_ERROR      -> "INTERNAL ERROR"
            ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED -> "FEATURE UNSUPPORTED"
            else                                         -> "UNKNOWN"
        }
    }
}
