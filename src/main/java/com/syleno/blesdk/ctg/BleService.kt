/*
 * Keeps one shared service, created by the first configure call, and hands out one cached
 * BleTerminal per terminal id. The static getTerminal throws until configure has run, then
 * delegates to the instance. That instance builds a terminal the first time an id is requested and
 * returns the same object for later requests.
 */
package com.syleno.blesdk.ctg

import android.content.Context

class BleService(
    private val context: Context,
    private val vendorId: String,
    private val apiKey: String
) {
    private val terminals: HashMap<String, BleTerminal> = hashMapOf()

    companion object {
        private val sLock = Any()
        private var instance: BleService? = null

        // Later calls return the first instance and ignore their own context, vendorId and apiKey.
        fun configure(context: Context, vendorId: String, apiKey: String): BleService {
            synchronized(sLock) {
                if (instance == null) {
                    instance = BleService(context, vendorId, apiKey)
                }
                return instance!!
            }
        }

        fun getTerminal(terminalId: String): BleTerminal {
            val localInstance =
                instance ?: throw IllegalArgumentException("Please configure BleService before getting the terminal")
            return localInstance.getTerminal(terminalId)
        }
    }

    private fun getTerminal(terminalId: String): BleTerminal {
        // Blank credentials are rejected only here, so a bad configure surfaces on the first
        // terminal lookup.
        if (vendorId.isBlank() || apiKey.isBlank())
            throw IllegalArgumentException("You have to configure vendorId and apiKey with the correct value.")
        val terminal = terminals[terminalId]
        return if (terminal == null) {
            val newTerminal = BleTerminal(context, vendorId, apiKey, terminalId)
            terminals[terminalId] = newTerminal
            newTerminal
        } else {
            terminal
        }
    }
}
