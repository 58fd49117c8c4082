/*
 * Exercises PacketCreator's framing, its two auth encryptions and the reply parsers directly, with
 * no Bluetooth link.
 */
package com.syleno.blesdk.bluetooth

import com.syleno.blesdk.ctg.LockState
import com.syleno.blesdk.demokey.demoRandomData
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PacketCreatorTest {
    private val creator = PacketCreator()

    @Test
    fun decodeGivesBackWhatCreateFramed() {
        // The payload holds repeated 0x10 bytes; the round trip must give back every byte along
        // with the command id.
        val message = byteArrayOf(0x01, 0x10, 0x02, 0x10, 0x10)
        val (command, payload) = creator.decode(creator.create(BleInternalCommand.LOCK_VEHICLE, message))
        assertEquals(BleInternalCommand.LOCK_VEHICLE.commandId, command)
        assertArrayEquals(message, payload)
    }

    @Test
    fun isCompleteOnlyForAWholePacket() {
        val packet = creator.create(BleInternalCommand.VEHICLE_AUTH_1, demoRandomData)
        assertTrue(creator.isComplete(packet))
        // The first ten bytes of a valid packet do not make a complete one.
        assertFalse(creator.isComplete(packet.copyOf(10)))
    }

    @Test
    fun authV2AnswersTheChallengeWithTheSameKey() {
        val key = ByteArray(32) { i -> (i * 7 + 3).toByte() }
        val challenge = ByteArray(16) { i -> (0xA0 + i).toByte() }
        // answer is the challenge XORed byte by byte with demoRandomData, then encrypted with V1;
        // given the same random data and key, encryptAuthV2 must turn it into the V1 encryption of
        // the challenge itself.
        val answer = creator.encryptAuthV1(ByteArray(16) { i -> (challenge[i].toInt() xor demoRandomData[i].toInt()).toByte() }, key)
        assertArrayEquals(creator.encryptAuthV1(challenge, key), creator.encryptAuthV2(demoRandomData, key, answer))
    }

    @Test(expected = IllegalStateException::class)
    fun decodeRefusesAPacketUnderSixBytes() {
        // Five bytes is one short of the minimum decode accepts.
        creator.decode(byteArrayOf(0x10, 0x02, 0x39, 0x10, 0x03))
    }

    @Test
    fun repliesMapToResponsesAndLockStates() {
        // Whole texts are matched: "Y" is Success but "YLOW" is Unlocked, and lowercase "yes"
        // falls through to Failed.
        val expected = mapOf(
            "F" to BleResponse.Command.ScriptFailed, "V" to BleResponse.Command.NoScript,
            "X" to BleResponse.Command.NoKey, "Y" to BleResponse.Command.Success,
            "Z" to BleResponse.Command.Failed, "YLOW" to BleResponse.VehicleState.Unlocked,
            "YHIGH" to BleResponse.VehicleState.Locked, "YUNKNOWN" to BleResponse.VehicleState.Unknown,
            "yes" to BleResponse.Command.Failed
        )
        expected.forEach { (text, response) -> assertEquals(text, response, text.toBleResponse()) }
        assertEquals(LockState.LOCKED, BleResponse.VehicleState.Locked.toLockState())
        assertEquals(LockState.UNLOCKED, BleResponse.VehicleState.Unlocked.toLockState())
        assertEquals(LockState.UNKNOWN, BleResponse.VehicleState.Unknown.toLockState())
    }
}
