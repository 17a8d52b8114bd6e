/*
 * Stand-in for the chat service, which can't be reached here: a local server for the session and
 * usage endpoints that UsageApi calls, answering from a data file such as stubs/usage.json.
 */
package com.privovel.chatgptwidget

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

class StubServer(data: JSONObject) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    val url get() = "http://localhost:${server.address.port}"

    init {
        route("/api/auth/session") { ex ->
            val cookies = ex.requestHeaders.getFirst("Cookie").orEmpty().split("; ")
            200 to if (data.getString("cookie") in cookies) data.getJSONObject("session") else JSONObject()
        }
        route("/backend-api/wham/usage") { ex ->
            val lacks = data.getJSONObject("lacks").optJSONArray(ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer "))
            val account = ex.requestHeaders.getFirst("chatgpt-account-id")
            when {
                lacks == null -> 401 to JSONObject()
                (0 until lacks.length()).any { lacks.getString(it) == account } -> 403 to JSONObject()
                else -> 200 to data.getJSONObject("usage")
            }
        }
        server.start()
    }

    private fun route(path: String, answer: (HttpExchange) -> Pair<Int, JSONObject>) = server.createContext(path) { ex ->
        val (code, body) = answer(ex)
        val bytes = body.toString().toByteArray()
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
