/*
 * Runs BleTerminal against a vehicle at ADDRESS that holds KEY_1. The tests cover connecting with
 * the fetched key, failing with a wrong one, the scan timeout, every action with the lockState
 * that follows, the RSSI bands and disconnecting. BleService hands each test the same TERMINAL_1
 * instance, so each test first sets bleListener to its own RecordingListener.
 */
package com.syleno.blesdk.ctg

import android.os.Looper
import android.preference.PreferenceManager
import com.syleno.blesdk.RecordingListener
import com.syleno.blesdk.SdkHarness
import com.syleno.blesdk.bluetooth.BleCentral
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BleTerminalTest {
    private val listener = RecordingListener()
    private val terminal = SdkHarness.terminal(SdkHarness.TERMINAL_1, listener)

    /**
     * BleService's terminals and BleCentral.shared outlive a single test, so a disconnect through
     * the central runs after each one.
     */
    @After
    fun disconnectAll() = BleCentral.shared.disconnect()

    private fun connect(rssi: Int = -50): String {
        SdkHarness.vehicle(ADDRESS, SdkHarness.TERMINAL_1, SdkHarness.KEY_1, rssi)
        terminal.getAuthKey()
        assertEquals("key Success", listener.await("key"))
        terminal.scanAndConnectToPeripheral()
        // Either outcome ends the wait, so a failed connect shows up as a wrong string rather than
        // a hang.
        return listener.await("connected", "failed")
    }

    private fun send(action: BleAction): String {
        terminal.sendAction(action)
        return listener.await("$action")
    }

    @Test
    fun fetchedKeyOpensTheTerminal() {
        assertEquals("connected ${SdkHarness.TERMINAL_1}", connect())
    }

    @Test
    fun anotherSavedKeyFailsTheAuth() {
        SdkHarness.vehicle(ADDRESS, SdkHarness.TERMINAL_1, SdkHarness.KEY_1)
        // commit writes synchronously, so KEY_2 is saved before scanAndConnectToPeripheral reads
        // it, while the vehicle still holds KEY_1.
        PreferenceManager.getDefaultSharedPreferences(SdkHarness.context).edit()
            .putString(Constants.PREFS_AUTH_KEY + SdkHarness.TERMINAL_1, SdkHarness.KEY_2).commit()
        terminal.scanAndConnectToPeripheral()
        assertEquals("failed AUTH_FAILED", listener.await("connected", "failed"))
    }

    @Test
    fun scanTimesOutAfterTenSecondsWithoutTheVehicle() {
        terminal.getAuthKey()
        listener.await("key")
        terminal.scanAndConnectToPeripheral()
        // At 9.9 s of looper time nothing may be reported; the next 100 ms reaches the ten-second
        // timeout.
        shadowOf(Looper.getMainLooper()).idleFor(9900, TimeUnit.MILLISECONDS)
        assertEquals(emptyList<String>(), listener.events)
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        assertEquals(listOf("failed SCAN_TIMEOUT"), listener.events)
    }

    @Test
    fun actionsReachTheVehicleAndLockStateFollows() {
        // Sent before connect, when the terminal has no peripheral, so FAILED comes at once.
        assertEquals("GET_LOCK_STATE FAILED", send(BleAction.GET_LOCK_STATE))
        connect()
        assertEquals("LOCK SUCCESS", send(BleAction.LOCK))
        assertEquals("GET_LOCK_STATE SUCCESS", send(BleAction.GET_LOCK_STATE))
        assertEquals(LockState.LOCKED, terminal.lockState)
        assertEquals("UNLOCK SUCCESS", send(BleAction.UNLOCK))
        assertEquals("GET_LOCK_STATE SUCCESS", send(BleAction.GET_LOCK_STATE))
        assertEquals(LockState.UNLOCKED, terminal.lockState)
        assertEquals("HEADLIGHT SUCCESS", send(BleAction.HEADLIGHT))
        assertEquals("HORN SUCCESS", send(BleAction.HORN))
    }

    @Test
    fun signalStrengthFollowsTheRssi() {
        // Each band's edge: -60 is the lowest STRONG, -80 the lowest GOOD, and -81 is WEAK; each
        // round waits for the disconnect before reconnecting to a vehicle with the next RSSI.
        for ((rssi, strength) in listOf(-60 to "STRONG", -80 to "GOOD", -81 to "WEAK")) {
            connect(rssi)
            assertEquals("signal $strength", listener.await("signal"))
            terminal.disconnect()
            listener.await("disconnected")
        }
    }

    @Test
    fun disconnectEndsTheLink() {
        connect()
        terminal.disconnect()
        assertEquals("disconnected ${SdkHarness.TERMINAL_1}", listener.await("disconnected"))
        // After the disconnect event the terminal holds no peripheral, so the action fails without
        // reaching the vehicle.
        assertEquals("LOCK FAILED", send(BleAction.LOCK))
    }

    companion object {
        private const val ADDRESS = "AA:BB:CC:DD:EE:01"
    }
}
