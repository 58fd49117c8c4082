package com.syleno.blesdk.bluetooth

import com.syleno.blesdk.ctg.BleConnectionStatus

/**
 * Named scans report through onDiscoverSpecificPeripheral or onScanFailed; unfiltered scans report
 * through onDiscoverPeripheral.
 */
abstract class BleCentralCallback {
    /**
     * Will be invoked when lets you know the scanning process is failed
     * */
    abstract fun onScanFailed(status: BleConnectionStatus)

    /**
     * Execute this callback immediately when there is a ble peripheral is discovered
     * */
    abstract fun onDiscoverPeripheral(peripheral: BlePeripheral)

    /**
     * Scanning is stopped after this callback is invoked.
     * */
    abstract fun onDiscoverSpecificPeripheral(peripheral: BlePeripheral)
}
