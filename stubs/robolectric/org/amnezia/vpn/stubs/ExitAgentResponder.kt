/*
 * Stand-in for the exit agent, a server that cannot be had here: it answers
 * GET /mayak-proof?n=<nonce> with 200 and {"v":1,"nonce":"<nonce>","exit":"<name>"}, computed from
 * the request, and anything else with 404. reply can be overridden to answer as a faulty agent.
 */
package org.amnezia.vpn.stubs

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.SocketException
import org.json.JSONObject

/** Listens on 127.0.0.1:80, where the app's agent-host setting points in tests. */
open class ExitAgentResponder(private val exitName: String) : AutoCloseable {
    private val server = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80))
    }

    private val thread = Thread({
        while (true) {
            val client = try { server.accept() } catch (_: SocketException) { break }
            client.use {
                val request = it.getInputStream().bufferedReader().readLine().orEmpty()
                val nonce = Regex("^GET /mayak-proof\\?n=([0-9a-f]+) HTTP/1\\.1$").find(request)?.groupValues?.get(1)
                it.getOutputStream().write(reply(nonce).toByteArray())
            }
        }
    }, "ExitAgentResponder").apply { isDaemon = true; start() }

    /** The whole HTTP response to a request for nonce (null when the request is not a proof request). */
    open fun reply(nonce: String?): String =
        if (nonce == null) response(404, "{}")
        else response(200, JSONObject().put("v", 1).put("nonce", nonce).put("exit", exitName).toString())

    fun response(status: Int, body: String): String =
        "HTTP/1.1 $status X\r\nContent-Type: application/json\r\nContent-Length: ${body.toByteArray().size}\r\n\r\n$body"

    /** Closes the port and waits for the accepting thread, which holds it until it ends. */
    override fun close() {
        server.close()
        thread.join()
    }
}
