/*
 * Checks that toHex turns hex digit pairs of either case into bytes and throws on a non-hex pair.
 */
package com.syleno.blesdk.utils

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class ExtensionsTest {
    @Test
    fun toHexReadsPairsAndDropsAnOddTrailingDigit() {
        assertArrayEquals(byteArrayOf(0x00, 0x7F, 0x80.toByte(), 0xFF.toByte()), "007F80ff".toHex())
        // Five digits give two bytes; the lone trailing 5 is dropped.
        assertArrayEquals(byteArrayOf(0x12, 0x34), "12345".toHex())
    }

    @Test(expected = NumberFormatException::class)
    fun toHexThrowsOnNonHexPair() {
        "12G4".toHex()
    }
}
