/*
 * Fetches a vendor BLE key for a terminal through a callback-based POST. get wraps the terminal id
 * in a BaseRequest, copies its version, method, id and params into a JSON body, and puts the
 * vendor id and API key in request headers. AsyncCaller then sends the body with
 * HttpConectionInstance.callApi off the main thread. It parses the reply in onPostExecute, which
 * runs on the main thread, and calls exactly one of the two callbacks.
 */
package com.syleno.blesdk.repository

import android.os.AsyncTask
import com.syleno.blesdk.api.HttpConectionInstance
import com.syleno.blesdk.api.InternalException
import com.syleno.blesdk.api.model.request.BaseRequest
import com.syleno.blesdk.api.model.request.GetAuthKeyRequest
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection

internal object HttpConectionAuthKeyRepository {

    fun get(
        terminalId: String,
        vendorId: String,
        apiKey: String,
        onSuccess: (String) -> Unit,
        onError: (InternalException) -> Unit
    ) {
        // Only the terminal id goes into params, while vendorId and apiKey travel as headers
        // below.
        val request = BaseRequest(
            method = "getBLEKeyForVendor",
            params = listOf(GetAuthKeyRequest(terminalId))
        )

        val call = HttpConectionInstance.httpURLConnection

        val authKeyRequest = JSONObject()
        authKeyRequest.put("version", request.version)
        authKeyRequest.put("method", request.method)
        authKeyRequest.put("id", request.id)
        val jsonArray = JSONArray()
        val params = JSONObject()
        // Reads back the single GetAuthKeyRequest placed at index 0 above, so the body carries
        // "params":[{"terminal_id":...}].
        params.put("terminal_id", request.params!![0].terminalId)
        jsonArray.put(params)
        authKeyRequest.put("params", jsonArray)

        // The headers are set on this request's own connection before the body is posted in the
        // background.
        call.setRequestProperty("api_key_for_vendor", apiKey)
        call.setRequestProperty("vendor_id", vendorId)

        // The headers have to be set before execute, because callApi uses this same connection in
        // the background.
        AsyncCaller(onSuccess, onError, call).execute(authKeyRequest.toString())
    }

    class AsyncCaller(
        var onSuccess: (String) -> Unit,
        var onError: (InternalException) -> Unit,
        var connection: HttpURLConnection
    ) :
        AsyncTask<String, Void, String>() {

        override fun onPreExecute() {
        }

        /**
         * Any exception from callApi gives an empty string instead of being passed on.
         */
        override fun doInBackground(vararg params: String): String {
            try {
                return HttpConectionInstance.callApi(
                    params[0], connection
                )
            } catch (ex: Exception) {
            }

            return ""
        }

        /**
         * An empty or non-JSON response makes JSONObject throw, and the catch turns that into a
         * ServerError. An errorCode of 1 passes "result" to onSuccess, and any other code reports
         * the "error" field.
         */
        override fun onPostExecute(response: String) {
            try {
                val json = JSONObject(response)

                when (json.getInt("errorCode")) {
                    1 -> {
                        onSuccess.invoke(json.getString("result"))
                    }
                    else -> {
                        onError.invoke(
                            InternalException.ServerError(
                                "Server Error with code ${json.getString("error")}"
                            )
                        )
                    }
                }
            } catch (ex: Exception) {
                onError.invoke(InternalException.ServerError(ex.message))
            }
        }
    }

}
