// Stand-in for the fleet backend, the JSON-RPC key service that can't be reached here. Tests and
// the example start it on 127.0.0.1 and point the SDK at it with the system property
// blesdk.baseUrl. It is never part of the library.
package com.syleno.blesdk.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class FleetBackend(
    private val vendorId: String,
    private val apiKey: String,
    private val keys: Map<String, String>
) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String
        get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): FleetBackend {
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
        return this
    }

    private fun answer(exchange: HttpExchange) {
        val request = Gson().fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java)
        val response = JsonObject()
        response.add("id", request.get("id"))
        val terminalId = request.getAsJsonArray("params")?.get(0)?.asJsonObject?.get("terminal_id")?.asString
        when {
            exchange.requestHeaders.getFirst("vendor_id") != vendorId ||
                exchange.requestHeaders.getFirst("api_key_for_vendor") != apiKey ->
                fail(response, 2, "Invalid vendor id or api key")
            request.get("method")?.asString != "getBLEKeyForVendor" -> fail(response, 3, "Unknown method")
            terminalId !in keys -> fail(response, 4, "Unknown terminal $terminalId")
            else -> {
                response.addProperty("result", keys[terminalId])
                response.addProperty("error", false)
                response.addProperty("errorCode", 1)
            }
        }
        val body = response.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun fail(response: JsonObject, errorCode: Int, message: String) {
        response.addProperty("error", true)
        response.addProperty("msg", message)
        response.addProperty("errorCode", errorCode)
    }
}
