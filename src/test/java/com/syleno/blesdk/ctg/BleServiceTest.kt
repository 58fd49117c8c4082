/*
 * Checks BleService.getTerminal's rule of one instance per id and each outcome of
 * BleTerminal.getAuthKey against the SdkHarness backend. That backend knows TERMINAL_1, TERMINAL_2
 * and a terminal with a blank key. Results are read through RecordingListener, and saved keys are
 * read straight from the default shared preferences the terminal writes.
 */
package com.syleno.blesdk.ctg

import android.content.Context
import android.net.ConnectivityManager
import android.preference.PreferenceManager
import com.syleno.blesdk.RecordingListener
import com.syleno.blesdk.SdkHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleServiceTest {
    private val context = SdkHarness.context

    /**
     * Uses the same entry name as BleTerminal, so it reads exactly what getAuthKey stored, or
     * null.
     */
    private fun savedKey(terminalId: String) = PreferenceManager.getDefaultSharedPreferences(context)
        .getString(Constants.PREFS_AUTH_KEY + terminalId, null)

    private fun fetchKey(terminalId: String): String {
        val listener = RecordingListener()
        SdkHarness.terminal(terminalId, listener).getAuthKey()
        // Runs the looper until a "key ..." line arrives and returns it, for example "key
        // Success".
        return listener.await("key")
    }

    @Test
    fun getTerminalGivesOneTerminalPerId() {
        val first = BleService.getTerminal(SdkHarness.TERMINAL_1)
        assertSame(first, BleService.getTerminal(SdkHarness.TERMINAL_1))
        assertNotSame(first, BleService.getTerminal(SdkHarness.TERMINAL_2))
        assertEquals(SdkHarness.TERMINAL_2, BleService.getTerminal(SdkHarness.TERMINAL_2).terminalId)
    }

    @Test
    fun getAuthKeyFetchesAndSavesEachTerminalsKey() {
        assertEquals("key Success", fetchKey(SdkHarness.TERMINAL_1))
        assertEquals("key Success", fetchKey(SdkHarness.TERMINAL_2))
        assertEquals(SdkHarness.KEY_1, savedKey(SdkHarness.TERMINAL_1))
        assertEquals(SdkHarness.KEY_2, savedKey(SdkHarness.TERMINAL_2))
    }

    @Test
    fun getAuthKeyServesRequestsThatOverlap() {
        val first = RecordingListener()
        val second = RecordingListener()
        // Both requests go out before either is awaited, so the two are in flight together.
        SdkHarness.terminal(SdkHarness.TERMINAL_1, first).getAuthKey()
        SdkHarness.terminal(SdkHarness.TERMINAL_2, second).getAuthKey()
        assertEquals("key Success", first.await("key"))
        assertEquals("key Success", second.await("key"))
    }

    @Test
    fun getAuthKeyReportsServerErrorForUnknownTerminal() {
        // The backend has no entry for this id.
        assertEquals("key ServerError", fetchKey("TERMINAL-UNKNOWN"))
    }

    @Test
    fun getAuthKeyReportsKeyNotFoundForBlankKey() {
        assertEquals("key KeyNotFound", fetchKey(SdkHarness.BLANK_TERMINAL))
        // A blank key is reported and not stored.
        assertEquals(null, savedKey(SdkHarness.BLANK_TERMINAL))
    }

    @Test
    fun getAuthKeyReportsNoInternetWithoutNetwork() {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetworkInfo
        shadowOf(manager).setActiveNetworkInfo(null)
        try {
            val listener = RecordingListener()
            SdkHarness.terminal(SdkHarness.TERMINAL_1, listener).getAuthKey()
            // No looper run is needed: the network check reports before any request is made.
            assertEquals(listOf("key NoInternetConnection"), listener.events)
        } finally {
            // Restored so later tests in this process still see a network.
            shadowOf(manager).setActiveNetworkInfo(network)
        }
    }
}
