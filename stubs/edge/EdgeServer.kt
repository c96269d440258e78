/*
 * Stand-in for the edge server the app talks to (the server URL setting points at it): pairing
 * approve, room unpair, the signaling WebSocket /ws/room/{roomId} and the app update metadata and
 * APK download. It is a real HTTP/WebSocket server on a loopback port, built on OkHttp's
 * mockwebserver with a Dispatcher; every answer comes from the request and the room state that
 * earlier requests built. Start it from a test with EdgeServer(...).start(), or from the command
 * line with main() below (see README).
 *
 * Rooms: a car joins its room as role=web and announces its pairing code (?code=); a phone
 * approves that code over HTTP and joins as role=phone with the pairEpoch it was given. Each
 * approve of a room is a new pairing and raises the room's pairEpoch. Close codes the server uses:
 * 4002 host occupied, 4003 host superseded, 4004 wrong passcode, 4005 revoked pairing.
 */
package org.miritix.stubs.edge

import java.io.File
import java.net.InetAddress
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class EdgeServer(
    /** 服务端访问口令；为空时不校验。 */
    private val passcode: String = "",
    /** 当前发布的安装包；null 时 /api/app/latest 回答 available=false。 */
    @Volatile var release: EdgeRelease? = null,
) {
    private val server = MockWebServer()
    private val lock = Any()
    private val rooms = LinkedHashMap<String, Room>()

    /** Base URL for the server URL setting, e.g. http://127.0.0.1:41234 */
    val url: String get() = "http://127.0.0.1:${server.port}"

    /** Requests received so far, WebSocket upgrades included. */
    val requestCount: Int get() = server.requestCount

    fun start(port: Int = 0): EdgeServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun shutdown() = server.shutdown()

    /** Registers a car's pairing code for its room, as a car joining with ?code= does. */
    fun registerCode(roomId: String, code: String, browserLabel: String = "") {
        synchronized(lock) {
            val clean = code.trim().uppercase()
            rooms.values.forEach { if (it.code == clean) it.code = "" }
            room(roomId).code = clean
            if (browserLabel.isNotBlank()) room(roomId).browserLabel = browserLabel.trim()
        }
    }

    /** The room's pairing snapshot, as peers receive it. */
    fun pairing(roomId: String): JSONObject = synchronized(lock) { room(roomId).pairingJson() }

    /**
     * Drops the connection of the room's peer of [role] the way a restarting server does
     * (close 1012, "service restart"); the peer may connect again.
     */
    fun dropPeer(roomId: String, role: String): Boolean = synchronized(lock) {
        val r = rooms[roomId] ?: return false
        val peer = (if (role == "web") r.web else r.phone) ?: return false
        peer.close(1012, "service_restart")
        true
    }

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return json(400, error("bad_request", "请求无效"))
        val seg = url.pathSegments
        return runCatching {
            when {
                request.method == "GET" && seg == listOf("api", "app", "latest") -> latest()
                request.method == "GET" && seg.size == 2 && seg[0] == "download" -> download(request, seg[1])
                request.method == "POST" && seg == listOf("api", "pairing", "approve") -> approve(request)
                request.method == "POST" && seg.size == 4 && seg[0] == "api" && seg[1] == "room" && seg[3] == "unpair" ->
                    unpair(seg[2], request)
                request.method == "GET" && seg.size == 3 && seg[0] == "ws" && seg[1] == "room" && seg[2].isNotBlank() -> {
                    val q = { name: String -> url.queryParameter(name).orEmpty().trim() }
                    val peer = Peer(
                        roomId = seg[2], role = if (q("role") == "web") "web" else "phone", name = q("name"),
                        passcode = q("passcode"), phoneId = q("phoneId"), pairEpoch = q("pairEpoch").toIntOrNull() ?: 0,
                        code = q("code"), browserId = q("browserId"),
                    )
                    MockResponse().withWebSocketUpgrade(peer)
                }
                else -> json(404, error("not_found", "接口不存在"))
            }
        }.getOrElse { json(400, error("bad_request", it.message ?: "请求无效")) }
    }

    // ----- Pairing -----

    private fun passcodeOk(given: String?) = passcode.isEmpty() || given?.trim() == passcode

    private fun approve(request: RecordedRequest): MockResponse {
        if (!passcodeOk(request.getHeader("X-Access-Passcode"))) return json(401, error("unauthorized", "访问口令错误"))
        val body = JSONObject(request.body.readUtf8().ifBlank { "{}" })
        val code = body.optString("code").trim().uppercase()
        synchronized(lock) {
            val room = rooms.values.firstOrNull { code.isNotEmpty() && it.code == code }
                ?: return json(404, error("invalid_code", "配对码无效或已过期"))
            val phoneId = body.optString("phoneId").trim()
            room.pairEpoch++
            room.paired = true
            room.phoneId = phoneId
            room.phoneName = body.optString("deviceName").trim()
            // 另一台手机的旧配对被新配对取代
            room.phone?.let { old ->
                if (old.pairEpoch > 0 && (phoneId.isEmpty() || old.phoneId != phoneId)) {
                    room.phone = null
                    old.close(4005, "pairing_revoked")
                    room.web?.send(JSONObject().put("type", "peer.offline").put("role", "phone").put("name", old.name))
                }
            }
            val state = JSONObject().put("type", "pairing.state").put("pairing", room.pairingJson())
            listOfNotNull(room.web, room.phone).forEach { it.send(state) }
            return json(200, JSONObject().put("ok", true).put("roomId", room.id).put("pairEpoch", room.pairEpoch)
                .put("browserId", room.browserId).put("browserLabel", room.browserLabel))
        }
    }

    private fun unpair(roomId: String, request: RecordedRequest): MockResponse {
        if (!passcodeOk(request.getHeader("X-Access-Passcode"))) return json(401, error("unauthorized", "访问口令错误"))
        val body = JSONObject(request.body.readUtf8().ifBlank { "{}" })
        val by = body.optString("by").ifBlank { "phone" }
        val epoch = body.optInt("pairEpoch", 0)
        synchronized(lock) {
            val room = rooms[roomId] ?: return json(404, error("room_not_found", "房间不存在"))
            if (!room.paired || (epoch > 0 && epoch != room.pairEpoch)) {
                return json(409, error("stale_pairing", "配对已失效").put("pairEpoch", room.pairEpoch))
            }
            room.paired = false
            val msg = JSONObject().put("type", "pairing.unpaired").put("roomId", room.id).put("pairEpoch", room.pairEpoch)
                .put("reason", body.optString("reason").ifBlank { "unpaired" }).put("by", by)
            listOfNotNull(room.web, room.phone).filter { it.role != by }.forEach { it.send(msg) }
            return json(200, JSONObject().put("ok", true).put("roomId", room.id).put("pairEpoch", room.pairEpoch))
        }
    }

    // ----- Rooms -----

    private class Room(val id: String) {
        var code = ""
        var pairEpoch = 0
        var paired = false
        var browserId = ""
        var browserLabel = ""
        var phoneId = ""
        var phoneName = ""
        var phone: Peer? = null
        var web: Peer? = null

        fun pairingJson(): JSONObject = JSONObject().put("roomId", id).put("paired", paired).put("pairEpoch", pairEpoch)
            .put("browserId", browserId).put("browserLabel", browserLabel).put("phoneId", phoneId).put("phoneName", phoneName)
    }

    private fun room(roomId: String) = rooms.getOrPut(roomId.trim()) { Room(roomId.trim()) }

    /** One WebSocket connection of a room; the server side of it. */
    private inner class Peer(
        val roomId: String,
        val role: String,
        val name: String,
        val passcode: String,
        val phoneId: String,
        val pairEpoch: Int,
        val code: String,
        val browserId: String,
    ) : WebSocketListener() {
        val peerId = "${role}_${UUID.randomUUID().toString().replace("-", "").take(12)}"
        @Volatile private var ws: WebSocket? = null

        fun send(msg: JSONObject) = ws?.send(msg.toString()) ?: false

        fun close(code: Int, reason: String) = ws?.close(code, reason)

        fun info(): JSONObject = JSONObject().put("role", role).put("name", name).put("peerId", peerId)

        override fun onOpen(webSocket: WebSocket, response: Response) {
            ws = webSocket
            join(this)
        }

        override fun onMessage(webSocket: WebSocket, text: String) = onPeerMessage(this, text)

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = leave(this)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = leave(this)
    }

    private fun join(peer: Peer): Unit = synchronized(lock) {
        if (!passcodeOk(peer.passcode)) {
            peer.send(error("unauthorized", "访问口令错误"))
            peer.close(4004, "unauthorized")
            return@synchronized
        }
        val room = room(peer.roomId)
        val other: Peer?
        if (peer.role == "web") {
            if (peer.code.isNotEmpty()) registerCode(room.id, peer.code)
            room.browserId = peer.browserId.ifBlank { room.browserId.ifBlank { peer.peerId } }
            if (peer.name.isNotEmpty()) room.browserLabel = peer.name
            room.web?.close(1000, "replaced")
            room.web = peer
            other = room.phone
        } else {
            // 带着旧 pairEpoch 重连的手机：配对已被撤销或被新配对取代
            if (peer.pairEpoch > 0 && (!room.paired || peer.pairEpoch != room.pairEpoch)) {
                peer.close(4005, "pairing_revoked")
                return@synchronized
            }
            val active = room.phone
            if (active != null) {
                if (peer.pairEpoch > 0 || (peer.phoneId.isNotEmpty() && peer.phoneId == active.phoneId)) {
                    active.send(JSONObject().put("type", "host.superseded").put("reason", "replaced_by_new_connection"))
                    room.phone = null
                    active.close(4003, "host_superseded")
                } else {
                    peer.send(JSONObject().put("type", "host.occupied").put("activeName", active.name))
                    peer.close(4002, "host_occupied")
                    return@synchronized
                }
            }
            room.phone = peer
            other = room.web
        }
        other?.send(JSONObject().put("type", "peer.online").put("role", peer.role).put("name", peer.name))
        peer.send(
            JSONObject().put("type", "session.joined").put("roomId", room.id).put("peerId", peer.peerId)
                .put("role", peer.role).put("peers", JSONArray().apply { other?.let { put(it.info()) } })
                .put("pairing", room.pairingJson()),
        )
    }

    private fun leave(peer: Peer): Unit = synchronized(lock) {
        val room = rooms[peer.roomId] ?: return@synchronized
        val other = when {
            room.phone === peer -> room.web.also { room.phone = null }
            room.web === peer -> room.phone.also { room.web = null }
            else -> return@synchronized
        }
        other?.send(JSONObject().put("type", "peer.offline").put("role", peer.role).put("name", peer.name))
    }

    private fun onPeerMessage(peer: Peer, text: String) {
        val msg = runCatching { JSONObject(text) }.getOrNull()
            ?: return run { peer.send(error("bad_json", "消息不是有效的 JSON")) }
        when (val type = msg.optString("type")) {
            "ping" -> peer.send(JSONObject().put("type", "pong").put("ts", msg.optLong("ts", System.currentTimeMillis())))
            "pong" -> Unit
            "offer", "answer", "candidate", "command" -> synchronized(lock) {
                val room = rooms[peer.roomId]
                if (room == null || (room.phone !== peer && room.web !== peer)) return
                val target = if (peer.role == "web") room.phone else room.web
                // 原样转发，negotiationId 等字段保持不变
                if (target == null || !target.send(msg)) peer.send(error("peer_offline", "对端不在线，$type 未送达"))
            }
            else -> peer.send(error("unknown_type", "未知消息类型：$type"))
        }
    }

    // ----- App update -----

    private fun latest(): MockResponse {
        val r = release ?: return json(200, JSONObject().put("available", false))
        return json(200, r.toJson())
    }

    private fun download(request: RecordedRequest, fileName: String): MockResponse {
        val r = release?.takeIf { it.fileName == fileName } ?: return json(404, error("not_found", "安装包不存在"))
        return r.serve(request.getHeader("Range"), request.getHeader("If-Range"))
    }

    private fun error(code: String, message: String) =
        JSONObject().put("type", "error").put("ok", false).put("code", code).put("message", message)

    private fun json(status: Int, body: JSONObject) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
}

/**
 * Starts the stand-in on a loopback port and prints its URL. Options:
 * --port N (0 = any free port), --passcode P, --room ROOM:CODE[:LABEL] (a car's pairing code,
 * without a car peer), --apk FILE --version-code N [--version-name NAME] [--min-version-code N]
 * [--notes TEXT] (the release /api/app/latest offers).
 */
fun main(args: Array<String>) {
    val opts = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val release = opts["apk"]?.let {
        val code = opts["version-code"]?.toIntOrNull() ?: error("--apk needs --version-code")
        EdgeRelease(File(it), code, opts["version-name"] ?: code.toString(), opts["min-version-code"]?.toIntOrNull() ?: 0, opts["notes"].orEmpty())
    }
    val server = EdgeServer(opts["passcode"].orEmpty(), release)
    opts["room"]?.split(':')?.let { server.registerCode(it[0], it.getOrElse(1) { "" }, it.getOrElse(2) { "" }) }
    server.start(opts["port"]?.toIntOrNull() ?: 0)
    println("edge server stand-in: ${server.url}")
    Thread.currentThread().join()
}
