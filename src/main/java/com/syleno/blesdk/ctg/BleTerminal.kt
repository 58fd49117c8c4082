package com.syleno.blesdk.ctg

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.syleno.blesdk.api.InternalException
import com.syleno.blesdk.repository.HttpConectionAuthKeyRepository
import com.syleno.blesdk.utils.isConnected

/**
 * One vehicle terminal, made by [BleService.getTerminal]; every result reaches [bleListener].
 */
class BleTerminal(
    private val context: Context,
    private val vendorId: String,
    private val apiKey: String,
    val terminalId: String
) {
    var bleListener: BleListener? = null

    private val preferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Fetches the terminal's auth key from the backend and saves it for
     * [Constants.PREFS_AUTH_KEY] + terminalId; the result goes to [BleListener.onGetAuthKey].
     */
    fun getAuthKey() {
        if (!context.isConnected()) {
            bleListener?.onGetAuthKey(this, GetAuthKeyResult.NoInternetConnection)
            return
        }
        HttpConectionAuthKeyRepository.get(terminalId, vendorId, apiKey, { authKey ->
            if (authKey.isBlank()) {
                bleListener?.onGetAuthKey(this, GetAuthKeyResult.KeyNotFound)
            } else {
                preferences.edit().putString(Constants.PREFS_AUTH_KEY + terminalId, authKey).apply()
                bleListener?.onGetAuthKey(this, GetAuthKeyResult.Success)
            }
        }, { error ->
            val result = when (error) {
                is InternalException.ServerError -> GetAuthKeyResult.ServerError(error.message)
                InternalException.KeyNotFound -> GetAuthKeyResult.KeyNotFound
            }
            bleListener?.onGetAuthKey(this, result)
        })
    }
}
