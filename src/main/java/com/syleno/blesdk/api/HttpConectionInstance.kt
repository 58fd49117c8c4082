/*
 * Posts a raw request body over a fresh POST connection and returns the response body as text.
 * Callers read httpURLConnection, which builds a new connection on each read, and pass it with the
 * body to callApi. callApi writes the body, reads the response and then disconnects, so one
 * connection serves one call.
 */
package com.syleno.blesdk.api

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

/**
 * Singleton that hands each request its own HttpURLConnection, posts a raw request body to the
 * backend and returns the whole response body as a String.
 */
internal object HttpConectionInstance {
    /**
     * Read once when the object is initialised; the blesdk.baseUrl system property overrides the
     * built-in default.
     */
    private val BASE_URL = System.getProperty("blesdk.baseUrl", "https://apps.fleet.example/fleetmobilev2_dev/src/jsonrpc/index.php/")

    /**
     * A new connection for each caller: a connection serves one request.
     */
    private fun getInstance(): HttpURLConnection {
        val instance = URL(BASE_URL)
            .openConnection() as HttpURLConnection
        instance.requestMethod = "POST"
        // Timeouts are in milliseconds, so 60*1000 is 60 seconds.
        instance.connectTimeout = 60*1000
        instance.readTimeout = 60*1000
        instance.doOutput = true
        return instance
    }

    val httpURLConnection: HttpURLConnection
        get() = HttpConectionInstance.getInstance()

    fun callApi(request: String, connection: HttpURLConnection): String {
        val content = StringBuilder()
        try {
            val os = connection.outputStream
            val osw = OutputStreamWriter(os, "UTF-8")
            osw.write(request)
            osw.flush()
            osw.close()

            os.close()
            connection.connect()

            // Any status other than 200 throws IOException. The StackOverflowError catch does not
            // handle it, so it reaches the caller after the connection is disconnected.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                var line: String? = ""
                val inputStream = connection.inputStream
                val br = BufferedReader(InputStreamReader(inputStream, Charset.forName("UTF-8")))
                // Each line gets a trailing newline, so a body of ok returns ok followed by a
                // newline.
                while (br.readLine().also { line = it } != null) {
                    content.append(line).append("\n")
                }
                br.close()
            } else {
                throw IOException(connection.responseMessage)
            }
        } catch (stackOverflowError: StackOverflowError) {
            stackOverflowError.printStackTrace()
        } finally {
            connection.disconnect()
        }
        return content.toString()
    }
}
