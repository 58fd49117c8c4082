package com.syleno.blesdk

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.os.Looper
import com.syleno.blesdk.bluetooth.BleCentral
import com.syleno.blesdk.ctg.BleAction
import com.syleno.blesdk.ctg.BleActionResult
import com.syleno.blesdk.ctg.BleConnectionStatus
import com.syleno.blesdk.ctg.BleListener
import com.syleno.blesdk.ctg.BleService
import com.syleno.blesdk.ctg.BleSignalStrength
import com.syleno.blesdk.ctg.BleTerminal
import com.syleno.blesdk.ctg.GetAuthKeyResult
import com.syleno.blesdk.stubs.FleetBackend
import com.syleno.blesdk.stubs.VehicleTerminal
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

/**
 * BleService is a process-wide singleton and the backend URL is read once: both are set up here
 * once, with one backend stand-in, for every test.
 */
object SdkHarness {
    const val VENDOR_ID = "vendor-7"
    const val API_KEY = "api-key-7"
    const val TERMINAL_1 = "TERMINAL-1"
    const val TERMINAL_2 = "TERMINAL-2"
    const val BLANK_TERMINAL = "TERMINAL-BLANK"
    /**
     * The same keys go to the backend and to the vehicles, so a fetched key opens its vehicle.
     */
    const val KEY_1 = "00112233445566778899AABBCCDDEEFF0F1E2D3C4B5A69788796A5B4C3D2E1F0"
    const val KEY_2 = "F0E1D2C3B4A5968778695A4B3C2D1E0FFFEEDDCCBBAA99887766554433221100"

    private val backend = FleetBackend(
        VENDOR_ID, API_KEY, mapOf(TERMINAL_1 to KEY_1, TERMINAL_2 to KEY_2, BLANK_TERMINAL to "")
    ).start()

    val context: Context = RuntimeEnvironment.getApplication()

    // BleCentral.shared keeps the adapter it was made with, as in an app's process; Robolectric
    // drops the default adapter after each test, so each vehicle brings this one back.
    private val adapter = BleCentral.shared.let { BluetoothAdapter.getDefaultAdapter() }

    /**
     * Runs once per process, on first use of SdkHarness; the property must be set before configure
     * reads it.
     */
    init {
        System.setProperty("blesdk.baseUrl", backend.url)
        BleService.configure(context, VENDOR_ID, API_KEY)
    }

    /**
     * The default of -50 gives STRONG.
     */
    fun vehicle(address: String, terminalId: String, authKey: String, rssi: Int = -50): VehicleTerminal {
        ReflectionHelpers.setStaticField(BluetoothAdapter::class.java, "sAdapter", adapter)
        return VehicleTerminal(address, terminalId, authKey, rssi).also { it.switchOn() }
    }

    fun terminal(terminalId: String, listener: RecordingListener): BleTerminal =
        BleService.getTerminal(terminalId).also { it.bleListener = listener }

    /** Runs the main looper, 100 ms of its time a step, until [done] holds. */
    fun idleUntil(done: () -> Boolean) {
        // Unlike Example's await, running out of time fails the test.
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "no answer in time" }
            // Looper time moves 100 ms per step, so a 10 s scan timeout passes in a few real
            // milliseconds.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }
}

/** Keeps every callback as one line, "name argument". */
class RecordingListener : BleListener {
    /**
     * An event stays here until an await takes it.
     */
    val events = mutableListOf<String>()

    /** The first event that starts with one of [prefixes], once the looper has brought one. */
    fun await(vararg prefixes: String): String {
        val match = { event: String -> prefixes.any { event.startsWith(it) } }
        SdkHarness.idleUntil { events.any(match) }
        // Removing the match means a second await for the same prefix waits for a new event; other
        // events are left for later awaits.
        return events.removeAt(events.indexOfFirst(match))
    }

    override fun onTerminalConnected(terminal: BleTerminal) { events += "connected ${terminal.terminalId}" }
    override fun onTerminalConnectionFailed(terminal: BleTerminal, status: BleConnectionStatus) { events += "failed $status" }
    override fun onTerminalCommandResult(action: BleAction, result: BleActionResult) { events += "$action $result" }
    override fun onTerminalDisconnected(terminal: BleTerminal) { events += "disconnected ${terminal.terminalId}" }
    override fun onGetAuthKey(terminal: BleTerminal, result: GetAuthKeyResult) { events += "key ${result.javaClass.simpleName}" }
    override fun onSignalStrength(strength: BleSignalStrength) { events += "signal $strength" }
}
