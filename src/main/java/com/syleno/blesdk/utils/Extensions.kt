/*
 * Helpers for turning a hex string into bytes and for checking a Context's network state.
 */
package com.syleno.blesdk.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

fun String.toHex(): ByteArray {
    val result = ByteArray(length / 2)
    for (i in result.indices) {
        val index = i * 2
        // Each byte comes from two hex digits, so "0aff" gives [10, -1] because 255 wraps on
        // toByte. An odd trailing digit is dropped, and non-hex input throws.
        result[i] = substring(index, index + 2).toInt(16).toByte()
    }
    return result
}

fun Context.isConnected(): Boolean {
    return try {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        activeNetwork?.isConnectedOrConnecting == true
    } catch (ex: Exception) {
        ex.printStackTrace()
        // If the lookup throws, the check reports connected.
        true
    }
}
