/*
 * Stand-in for the car browser's signaling client: joins a room of the edge server (EdgeServer or
 * any server the app's URL setting names) as role=web, the side the phone's EdgeSignalingClient
 * talks to. The car's browser stand-in builds on it.
 *
 * API:
 * - WebPeer(serverUrl, roomId, name, code = "", passcode = "", browserId = ""): [name] is the car's
 *   label the phone sees (browserLabel); [code] is the pairing code the car announces for its room.
 * - connect(): opens ws(s)://.../ws/room/{roomId}?role=web&name&passcode&code&browserId; returns this.
 * - onMessage: called with every message the server sends (session.joined, peer.online/offline,
 *   pairing.state, pairing.unpaired, offer/answer/candidate/command relayed from the phone, error,
 *   pong, ...). The default puts it into [inbox]; replace it to handle messages directly.
 * - await(type, timeoutMs): the next [inbox] message of that type (others before it are dropped),
 *   or null after the timeout.
 * - send(JSONObject) / sendCommand(cmdType, payload, negotiationId): to the phone through the room.
 * - pairEpoch: the room's epoch from the last pairing snapshot seen; unpair(reason) ends the
 *   pairing from the car's side (POST /api/room/{roomId}/unpair, by=web).
 * - close() leaves the room.
 */
package org.miritix.stubs.edge

import java.net.URLEncoder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class WebPeer(
    private val serverUrl: String,
    val roomId: String,
    val name: String,
    private val code: String = "",
    private val passcode: String = "",
    private val browserId: String = "",
) {
    private val http = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build()
    private var ws: WebSocket? = null
    val inbox = LinkedBlockingQueue<JSONObject>()
    @Volatile var onMessage: (JSONObject) -> Unit = { inbox.add(it) }
    @Volatile var pairEpoch = 0
        private set

    fun connect(): WebPeer {
        val base = serverUrl.trimEnd('/')
        val wsBase = (if (base.startsWith("https://")) "wss://" else "ws://") + base.substringAfter("://")
        val query = listOf("role" to "web", "name" to name, "passcode" to passcode, "code" to code, "browserId" to browserId)
            .filter { it.second.isNotBlank() }
            .joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }
        val request = Request.Builder().url("$wsBase/ws/room/${URLEncoder.encode(roomId, "UTF-8")}?$query").build()
        ws = http.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
                msg.optJSONObject("pairing")?.let { pairEpoch = it.optInt("pairEpoch", pairEpoch) }
                if (msg.optString("type") == "pairing.unpaired") pairEpoch = msg.optInt("pairEpoch", pairEpoch)
                onMessage(msg)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
        })
        return this
    }

    fun await(type: String, timeoutMs: Long = 5_000): JSONObject? {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0) return null
            val msg = inbox.poll(left, TimeUnit.MILLISECONDS) ?: return null
            if (msg.optString("type") == type) return msg
        }
    }

    fun send(msg: JSONObject): Boolean = ws?.send(msg.toString()) ?: false

    fun sendCommand(cmdType: String, payload: JSONObject? = null, negotiationId: String? = null): Boolean =
        send(JSONObject().put("type", "command").put("cmdType", cmdType).put("payload", payload).put("negotiationId", negotiationId))

    fun unpair(reason: String = "web_unpaired"): Boolean {
        val body = JSONObject().put("by", "web").put("pairEpoch", pairEpoch).put("reason", reason).toString()
        val request = Request.Builder().url("${serverUrl.trimEnd('/')}/api/room/${URLEncoder.encode(roomId, "UTF-8")}/unpair")
            .apply { if (passcode.isNotBlank()) header("X-Access-Passcode", passcode) }
            .post(body.toRequestBody("application/json".toMediaType())).build()
        return runCatching { http.newCall(request).execute().use { it.isSuccessful } }.getOrDefault(false)
    }

    fun close() {
        ws?.close(1000, "web_leave")
        ws = null
    }
}
