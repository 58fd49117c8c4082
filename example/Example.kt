/*
 * Drives one BleTerminal through the whole app-facing flow under Robolectric. A backend serving
 * two auth keys is started and its URL is put in the blesdk.baseUrl property, one vehicle is
 * switched on and BleService is configured. The terminal then fetches its key, connects, runs six
 * actions and disconnects, and a second terminal fetches its key and tries to connect. Each step
 * goes through await, which runs the main looper until the matching listener line lands in
 * received; both terminals' listeners append to that one list.
 */
package com.syleno.blesdk.example

import android.os.Looper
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * The app's side of the SDK, run against the two stand-ins: `mvn -B test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Shared by both listeners; await only looks at lines added after its step starts, so
     * TERMINAL-1's earlier "onGetAuthKey" cannot satisfy TERMINAL-2's wait.
     */
    private val received = mutableListOf<String>()

    private fun listener(terminalId: String) = object : BleListener {
        fun print(line: String) {
            println("$terminalId $line")
            received += line
        }

        override fun onGetAuthKey(terminal: BleTerminal, result: GetAuthKeyResult) =
            print("onGetAuthKey ${result.javaClass.simpleName}")
        override fun onTerminalConnected(terminal: BleTerminal) = print("onTerminalConnected")
        override fun onTerminalConnectionFailed(terminal: BleTerminal, status: BleConnectionStatus) =
            print("onTerminalConnectionFailed $status")
        override fun onTerminalCommandResult(action: BleAction, result: BleActionResult) =
            print("onTerminalCommandResult $action $result")
        override fun onTerminalDisconnected(terminal: BleTerminal) = print("onTerminalDisconnected")
        override fun onSignalStrength(strength: BleSignalStrength) = print("onSignalStrength $strength")
    }

    /** Runs [step], then the main looper, 100 ms of its time at a go, until [callback] has come. */
    private fun await(callback: String, step: () -> Unit) {
        val from = received.size
        step()
        val deadline = System.currentTimeMillis() + 30_000
        // After 30 s of wall time the loop ends whether or not the callback came, and the run goes
        // on to the next step without an assertion.
        while (received.drop(from).none { it.startsWith(callback) } && System.currentTimeMillis() < deadline) {
            // Each turn moves the looper's clock 100 ms, so a ten-second scan timeout takes about
            // a hundred turns; the short sleep gives other threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    @Test
    fun run() {
        val keys = mapOf(
            "TERMINAL-1" to "00112233445566778899AABBCCDDEEFF0F1E2D3C4B5A69788796A5B4C3D2E1F0",
            "TERMINAL-2" to "F0E1D2C3B4A5968778695A4B3C2D1E0FFFEEDDCCBBAA99887766554433221100"
        )
        // The same keys map goes to the backend and to the vehicle, so the key TERMINAL-1 fetches
        // is the one its vehicle holds.
        val backend = FleetBackend("vendor-7", "api-key-7", keys).start()
        System.setProperty("blesdk.baseUrl", backend.url)
        VehicleTerminal("AA:BB:CC:DD:EE:01", "TERMINAL-1", keys.getValue("TERMINAL-1"), -55).switchOn()

        BleService.configure(RuntimeEnvironment.getApplication(), "vendor-7", "api-key-7")
        val terminal = BleService.getTerminal("TERMINAL-1")
        terminal.bleListener = listener("TERMINAL-1")
        // The key must be fetched and saved first: scanAndConnectToPeripheral fails at once with
        // AUTH_FAILED when no key is saved for the terminal.
        await("onGetAuthKey") { terminal.getAuthKey() }
        await("onTerminalConnected") { terminal.scanAndConnectToPeripheral() }
        // Each action waits for its own onTerminalCommandResult before the next is sent;
        // GET_LOCK_STATE after LOCK and again after UNLOCK shows lockState following the vehicle.
        for (action in listOf(BleAction.LOCK, BleAction.GET_LOCK_STATE, BleAction.UNLOCK, BleAction.GET_LOCK_STATE, BleAction.HEADLIGHT, BleAction.HORN)) {
            await("onTerminalCommandResult") { terminal.sendAction(action) }
            if (action == BleAction.GET_LOCK_STATE) println("TERMINAL-1 lockState ${terminal.lockState}")
        }
        await("onTerminalDisconnected") { terminal.disconnect() }

        // The second terminal's vehicle is not switched on: its scan times out.
        val second = BleService.getTerminal("TERMINAL-2")
        second.bleListener = listener("TERMINAL-2")
        await("onGetAuthKey") { second.getAuthKey() }
        await("onTerminalConnectionFailed") { second.scanAndConnectToPeripheral() }
    }
}
