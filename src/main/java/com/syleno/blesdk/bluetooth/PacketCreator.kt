/*
 * Builds and parses DLE-framed command packets and computes AES-based authentication responses.
 * create wraps a command and payload as DLE STX, command, payload, DLE ETX and an XOR checksum,
 * doubling each inner DLE; decode undoes the doubling and isComplete checks a frame's markers.
 * encryptAuthV1 and encryptAuthV2 chain AES encrypt and decrypt over the two halves of one key. No
 * state is kept beyond constants.
 */
package com.syleno.blesdk.bluetooth

import android.util.Log
import java.security.Key
import java.util.Formatter
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.experimental.xor

class PacketCreator {
    fun create(command: BleInternalCommand, message: ByteArray): ByteArray {
        return create(command.commandId, message)
    }

    /**
     * Takes byte 2 as the command and the bytes from index 3 up to the trailing DLE, ETX and
     * checksum as payload, so a 6-byte frame gives an empty payload. The checksum is not read.
     */
    fun decode(packet: ByteArray): Pair<Byte, ByteArray> {
        if (packet.size < 6) {
            throw IllegalStateException("Packet should be more than 6 bytes")
        }
        val command = packet[2]
        // Undo the stuffing of create: each DLE DLE pair in the payload stands for one DLE.
        val message = String(packet.copyOfRange(3, packet.size - 3), Charsets.ISO_8859_1)
            .replace("\u0010\u0010", "\u0010").toByteArray(Charsets.ISO_8859_1)

        return Pair(
            command,
            message
        )
    }

    /**
     * Compares only the leading DLE STX and the DLE ETX before the last byte; the checksum value
     * is not verified.
     */
    fun isComplete(message: ByteArray): Boolean {
        return (
                message[0] == DLE &&
                        message[1] == STX &&
                        message[message.size - 2] == ETX &&
                        message[message.size - 3] == DLE
                )
    }

    /**
     * Runs encrypt with the first key half, decrypt with the second, then encrypt with the first.
     * Each half must be a valid AES key length, such as 16 bytes from a 32-byte key, and the data
     * must be a multiple of 16 bytes, or the cipher throws.
     */
    fun encryptAuthV1(randomData: ByteArray, key: ByteArray): ByteArray {
        val mid = key.size / 2
        val keyA = key.copyOfRange(0, mid)
        val keyB = key.copyOfRange(mid, key.size)
        val firstIter = encrypt(randomData, keyA)
        val secondIter = decrypt(firstIter, keyB)
        return encrypt(secondIter, keyA)
    }

    /**
     * Decrypt, encrypt and decrypt with halves A, B and A invert the encryptAuthV1 chain and
     * recover the value behind responseData. That value is XORed with randomData, which repeats as
     * needed, and the result goes through encryptAuthV1.
     */
    fun encryptAuthV2(randomData: ByteArray, key: ByteArray, responseData: ByteArray): ByteArray {
        val mid = key.size / 2
        val keyA = key.copyOfRange(0, mid)
        val keyB = key.copyOfRange(mid, key.size)
        val firstIter = decrypt(responseData, keyA)
        val secondIter = encrypt(firstIter, keyB)
        val thirdIter = decrypt(secondIter, keyA)
        val challenge = thirdIter.xor(randomData)
        return encryptAuthV1(challenge, key)
    }

    /**
     * The checksum starts as DLE xor command xor DLE xor ETX and then takes in every payload byte
     * and every inserted DLE. Example: command 0x01 with payload 10 05 gives
     * 10,02,01,10,10,05,10,03,07.
     */
    fun create(rawCmd: Byte, rawMsg: ByteArray): ByteArray {
        var lrc: Byte = (
                DLE  // DLE
                        xor rawCmd // Command
                        xor DLE // DLE
                        xor ETX // ETX
                )

        // Each DLE in the payload, or a DLE command, gains one escape byte. The 6 extra bytes are
        // DLE, STX, command, DLE, ETX and the checksum.
        var mlength = rawMsg.size
        for (chunkMessage in rawMsg) {
            if (chunkMessage == DLE) {
                mlength++
            }
        }
        if (rawCmd == DLE)
            mlength++

        var i = 0
        // early init, as we already know the message length
        val resultMessage = ByteArray(mlength + 6)
        resultMessage[i++] = DLE
        resultMessage[i++] = STX
        resultMessage[i++] = rawCmd
        // if the command is DLE we have to escape it too
        if (rawCmd == DLE) {
            resultMessage[i++] = DLE
        }
        for (chunkMessage in rawMsg) {
            resultMessage[i++] = chunkMessage
            lrc = (lrc xor chunkMessage)
            if (chunkMessage == DLE) {
                lrc = (lrc xor DLE)
                resultMessage[i++] = DLE
            }
        }
        resultMessage[i++] = DLE
        resultMessage[i++] = ETX
        resultMessage[i++] = lrc
        // The returned string is discarded; this call only writes a debug log.
        prettyHexString(resultMessage)
        return resultMessage
    }

    /**
     * Writes each byte as two lowercase hex digits, negative bytes as unsigned, joined by commas:
     * [0x10, 0xFF] gives 10,ff.
     */
    fun prettyHexString(bytes: ByteArray): String {
        val formatter = Formatter()
        bytes.forEach { b -> formatter.format("%02x,", b) }
        var s = formatter.toString()
        if (s.endsWith(","))
            s = s.substring(0, s.length - 1)
        Log.d(TAG, "prettyHexString: $s")
        return s
    }

    private fun encrypt(data: ByteArray, encryptKey: ByteArray): ByteArray {
        val key = generateSecretKey(encryptKey)
        val cipher = Cipher.getInstance(ENCRYPTION_METHOD)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return cipher.doFinal(data)
    }

    private fun decrypt(data: ByteArray, encryptKey: ByteArray): ByteArray {
        val key = generateSecretKey(encryptKey)
        val cipher = Cipher.getInstance(ENCRYPTION_METHOD)
        cipher.init(Cipher.DECRYPT_MODE, key)
        return cipher.doFinal(data)
    }

    private fun ByteArray.xor(mask: ByteArray): ByteArray {
        return this.mapIndexed { i, byte -> byte.toInt().xor(mask[i % mask.size].toInt()).toByte() }.toByteArray()
    }

    private fun generateSecretKey(key: ByteArray): Key {
        return SecretKeySpec(key, "AES")
    }

    companion object {
        private val TAG = PacketCreator::class.simpleName

        private const val ENCRYPTION_METHOD = "AES/ECB/NoPadding"
        private const val DLE: Byte = 0x10
        private const val STX: Byte = 0x02
        private const val ETX: Byte = 0x03
    }
}
