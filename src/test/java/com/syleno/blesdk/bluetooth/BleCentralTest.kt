/*
 * Checks BleCentral's two scan modes against vehicles switched on through SdkHarness. An open scan
 * must report every device until stopScan. A named scan's ten-second timeout must belong to that
 * scan alone.
 */
package com.syleno.blesdk.bluetooth

import android.os.Looper
import com.syleno.blesdk.SdkHarness
import com.syleno.blesdk.ctg.BleConnectionStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BleCentralTest {
    @Test
    fun scanPeripheralReportsEveryDeviceUntilStopped() {
        // Two vehicles with different addresses; the open scan must report both through
        // onDiscoverPeripheral.
        SdkHarness.vehicle("AA:BB:CC:DD:EE:11", "VEHICLE-A", SdkHarness.KEY_1)
        SdkHarness.vehicle("AA:BB:CC:DD:EE:12", "VEHICLE-B", SdkHarness.KEY_2)
        val found = mutableSetOf<String>()
        BleCentral.shared.scanPeripheral(object : BleCentralCallback() {
            override fun onScanFailed(status: BleConnectionStatus) {}
            override fun onDiscoverSpecificPeripheral(peripheral: BlePeripheral) {}
            override fun onDiscoverPeripheral(peripheral: BlePeripheral) {
                found += peripheral.device.address
            }
        })
        SdkHarness.idleUntil { found.size == 2 }
        assertEquals(setOf("AA:BB:CC:DD:EE:11", "AA:BB:CC:DD:EE:12"), found)
        BleCentral.shared.stopScan()
        found.clear()
        // Three seconds of looper time after stopScan with no report shows that the scan has
        // really stopped.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        assertEquals(emptySet<String>(), found)
    }

    @Test
    fun anEarlierNamedScansTimeoutLeavesANewScanRunning() {
        SdkHarness.vehicle("AA:BB:CC:DD:EE:13", "VEHICLE-C", SdkHarness.KEY_1)
        val events = mutableListOf<String>()
        val callback = object : BleCentralCallback() {
            override fun onScanFailed(status: BleConnectionStatus) { events += "$status" }
            override fun onDiscoverSpecificPeripheral(peripheral: BlePeripheral) { events += peripheral.device.address }
            override fun onDiscoverPeripheral(peripheral: BlePeripheral) {}
        }
        BleCentral.shared.scanPeripheralByNames(listOf("VEHICLE-C"), SdkHarness.KEY_1, callback)
        SdkHarness.idleUntil { events.isNotEmpty() }
        // VEHICLE-C is found at once, then 5 s pass before a second named scan starts for a name
        // no vehicle has.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
        BleCentral.shared.scanPeripheralByNames(listOf("VEHICLE-NONE"), SdkHarness.KEY_1, callback)
        // The first scan's ten seconds run out within these 9 s, yet no SCAN_TIMEOUT may appear,
        // since a newer scan is running.
        shadowOf(Looper.getMainLooper()).idleFor(9, TimeUnit.SECONDS)
        assertEquals(listOf("AA:BB:CC:DD:EE:13"), events)
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        // The second scan's own timeout lands between 9 and 11 s after it began.
        assertEquals(listOf("AA:BB:CC:DD:EE:13", "SCAN_TIMEOUT"), events)
    }
}
