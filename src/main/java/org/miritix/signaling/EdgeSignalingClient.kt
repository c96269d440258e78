/*
 * Keeps one phone-side WebSocket to a signaling room open, passes its JSON messages to a
 * SignalingListener, and offers blocking REST calls that approve a pairing code or drop a pairing.
 * connect stores the room parameters and opens a socket. Each socket's callbacks capture a
 * generation number, and only the socket whose number still matches wsGen may change shared state,
 * so stale sockets are ignored after a reconnect or disconnect. One daemon executor runs both the
 * heartbeat chain and the backoff reconnects. Close codes and failures decide whether a reconnect
 * is scheduled, and setOffline holds reconnects back until it is set false again.
 */
package org.miritix.signaling

import android.os.Build
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONException
import org.json.JSONObject

/**
 * Listener methods are called from OkHttp's WebSocket threads, not from the thread that called
 * connect.
 */
class EdgeSignalingClient(
    private val listener: SignalingListener,
) {
    /**
     * A read timeout of 0 disables it, so an idle socket stays open; the ping/pong heartbeat
     * checks liveness instead.
     */
    private val wsHttp = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Used only by the blocking pairing calls; callTimeout caps a whole request at 10 seconds even
     * when each phase stays under 8.
     */
    private val restHttp = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * openWebSocket sets this before the handshake finishes, so non-null means a socket exists or
     * is opening; connected tracks whether it is open.
     */
    @Volatile private var webSocket: WebSocket? = null
    @Volatile private var connected = false
    /**
     * True from connect until disconnect or a terminal close code; scheduleReconnect and
     * setOffline check it before opening a socket.
     */
    @Volatile private var shouldReconnect = false
    @Volatile private var offline = false
    @Volatile private var serverBaseUrl = ""
    @Volatile var currentRoomId = ""
        private set
    @Volatile private var passcode = ""
    @Volatile private var currentPhoneId = ""
    @Volatile var currentPairEpoch = 0
        private set
    /**
     * Timestamp of the last unanswered ping, or null once its matching pong has arrived.
     */
    @Volatile private var pendingPing: Long? = null
    /**
     * While true the heartbeat interval is 45 seconds instead of 15, and refreshStandbySocket does
     * nothing.
     */
    @Volatile var lanActive = false
    /**
     * Indexes the backoff table in scheduleReconnect; a successful open, connect, disconnect and
     * setOffline(false) reset it to 0.
     */
    private var reconnectAttempt = 0
    /**
     * Bumped by each openWebSocket and disconnect; any callback whose captured generation differs
     * returns at once.
     */
    private val wsGen = AtomicLong(0)

    private val reconnectExecutor = Executors.newSingleThreadScheduledExecutor { run ->
        Thread(run, "signaling-reconnect").apply { isDaemon = true }
    }
    private var reconnectTask: ScheduledFuture<*>? = null
    private var heartbeat: ScheduledFuture<*>? = null

    fun setOffline(value: Boolean) {
        // Locked so this check-then-open cannot interleave with connect, disconnect or a reconnect
        // task. Going offline cancels only a pending reconnect and leaves a live socket open;
        // coming back opens a socket only if the client was offline, still wants a connection and
        // has no socket.
        synchronized(this) {
            val wasOffline = offline
            offline = value
            if (value) {
                reconnectTask?.cancel(false)
            } else if (wasOffline && shouldReconnect && !connected && webSocket == null) {
                reconnectAttempt = 0
                openWebSocket()
            }
        }
    }

    val isConnected get() = connected

    @Synchronized
    fun refreshStandbySocket(): Boolean {
        // Example: shouldReconnect true, offline false, lanActive false and connected true opens a
        // new socket and closes the old one; any other combination returns false.
        if (!shouldReconnect || offline || lanActive || !connected) return false
        val previous = webSocket
        // The replacement is opened first so the wsGen bump makes the old socket's close callback
        // return early instead of clearing webSocket or scheduling a reconnect.
        openWebSocket()
        previous?.close(1000, "standby_repair")
        return true
    }

    /** 将配对短码换成 roomId（调用 /api/pairing/approve）。 */
    fun approvePairingCode(baseUrl: String, code: String, passcode: String = "", phoneId: String = ""): PairingApprovalResult? {
        // Blocks the calling thread for up to the 10-second call timeout; network errors and
        // malformed JSON propagate to the caller, while a rejection gives null.
        val base = baseUrl.trimEnd('/')
        val body = JSONObject().apply {
            put("code", code.trim().uppercase())
            put("deviceName", "${android.os.Build.BRAND} ${android.os.Build.MODEL}")
            put("deviceModel", android.os.Build.MODEL)
            if (phoneId.isNotBlank()) put("phoneId", phoneId.trim())
        }.toString()
        val request = Request.Builder()
            .url("$base/api/pairing/approve")
            .apply { if (passcode.isNotBlank()) header("X-Access-Passcode", passcode) }
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        // Gives null on a non-2xx status, a missing body, ok false or a blank roomId.
        return restHttp.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val text = resp.body?.string() ?: return null
            val json = JSONObject(text)
            if (!json.optBoolean("ok")) return null
            val roomId = json.optString("roomId").trim()
            if (roomId.isEmpty()) return null
            // pairEpoch defaults to 1 when absent, and a blank browserLabel falls back to a fixed
            // default label.
            PairingApprovalResult(
                roomId = roomId,
                pairEpoch = json.optInt("pairEpoch", 1),
                browserId = json.optString("browserId"),
                browserLabel = json.optString("browserLabel", "").ifBlank { "车机浏览器" },
            )
        }
    }

    /** Best-effort notification that the phone has dropped this room pairing. */
    fun unpairRoom(baseUrl: String, roomId: String, pairEpoch: Int, passcode: String = "", reason: String = "phone_unpaired"): Boolean {
        val base = baseUrl.trimEnd('/')
        val rid = roomId.trim()
        // A blank base URL or room id returns false without sending anything.
        if (base.isEmpty() || rid.isEmpty()) return false
        val body = JSONObject().apply {
            put("by", "phone")
            // An epoch of 0 or below is left out of the body.
            if (pairEpoch > 0) put("pairEpoch", pairEpoch)
            put("reason", reason)
        }.toString()
        val request = Request.Builder()
            .url("$base/api/room/${URLEncoder.encode(rid, "UTF-8")}/unpair")
            .apply { if (passcode.isNotBlank()) header("X-Access-Passcode", passcode) }
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        // Any exception, timeouts included, becomes false, so the caller never sees an error.
        return runCatching { restHttp.newCall(request).execute().use { it.isSuccessful } }
            .getOrDefault(false)
    }

    @Synchronized
    fun connect(baseUrl: String, roomId: String, passcode: String = "", phoneId: String = "", pairEpoch: Int = 0) {
        // Tears down the previous socket first; its generation bump stops late callbacks from
        // touching the new room's state.
        disconnect()
        serverBaseUrl = baseUrl.trimEnd('/')
        currentRoomId = roomId.trim()
        this.passcode = passcode.trim()
        currentPhoneId = phoneId.trim()
        // Negative epochs become 0, which openWebSocket then leaves out of the URL.
        currentPairEpoch = pairEpoch.coerceAtLeast(0)
        shouldReconnect = true
        reconnectAttempt = 0
        // While offline only the parameters are stored; setOffline(false) opens the socket later.
        if (!offline) openWebSocket()
    }

    /**
     * Every caller holds the lock: connect, setOffline, refreshStandbySocket and the reconnect
     * task all call it inside synchronized.
     */
    private fun openWebSocket() {
        val base = serverBaseUrl
        // An https base gets the wss scheme; an http base, or one with no scheme, gets ws.
        val wsBase = (if (base.startsWith("https://")) "wss://" else "ws://") +
            base.removePrefix("https://").removePrefix("http://")
        val encodedRoom = URLEncoder.encode(currentRoomId, "UTF-8")
        val encodedName = URLEncoder.encode("${Build.BRAND}-${Build.MODEL}", "UTF-8")
        val passcodeParam = if (passcode.isBlank()) "" else "&passcode=${URLEncoder.encode(passcode, "UTF-8")}"
        val phoneParam = if (currentPhoneId.isBlank()) "" else "&phoneId=${URLEncoder.encode(currentPhoneId, "UTF-8")}"
        // Blank passcode and phone id are omitted, and the epoch only when above 0, so connecting
        // with defaults sends just role and name.
        val epochParam = if (currentPairEpoch > 0) "&pairEpoch=$currentPairEpoch" else ""
        val url = "$wsBase/ws/room/$encodedRoom?role=phone&name=${encodedName}$passcodeParam$phoneParam$epochParam"
        val gen = wsGen.incrementAndGet()
        connected = false

        val request = Request.Builder().url(url).build()
        // newWebSocket returns at once while the handshake runs in the background, so webSocket is
        // set before onOpen fires.
        webSocket = wsHttp.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                if (wsGen.get() != gen) return
                connected = true
                reconnectAttempt = 0
                pendingPing = null
                // Starts this generation's heartbeat; reconnectAttempt was reset so the next drop
                // waits 1 second again.
                schedulePing(ws, gen)
                listener.onSignalingConnected(currentRoomId)
            }

            override fun onMessage(ws: WebSocket, text: String) {
                if (wsGen.get() != gen) return
                // Parse errors and exceptions thrown by listener methods are swallowed here;
                // unknown types fall through the when with no effect.
                runCatching {
                    val msg = JSONObject(text)
                    val type = msg.optString("type")
                    when (type) {
                        "ping" -> sendJson(JSONObject().apply { put("type", "pong"); put("ts", msg.optLong("ts", System.currentTimeMillis())) })
                        "pong" -> {
                            // A pong clears the watchdog only when it echoes the latest ping's
                            // timestamp; a missing ts reads as 0 and leaves it set.
                            val sent = msg.optLong("ts")
                            if (sent == pendingPing) pendingPing = null
                        }
                        "session.joined" -> {
                            val peers = msg.optJSONArray("peers")
                            var hasPeer = false
                            if (peers != null) {
                                for (i in 0 until peers.length()) {
                                    // hasPeer becomes true at the first peer with role "web"; a
                                    // missing peers array gives false.
                                    if (peers.optJSONObject(i)?.optString("role") == "web") {
                                        hasPeer = true
                                        break
                                    }
                                }
                            }
                            listener.onSessionJoined(msg.optString("roomId", currentRoomId), msg.optString("peerId"), hasPeer, msg.optJSONObject("pairing"))
                        }
                        "host.occupied" ->
                            listener.onHostOccupied(msg.optString("activeName"))
                        "host.superseded" ->
                            listener.onHostSuperseded(msg.optString("reason"))
                        "peer.online" ->
                            listener.onPeerOnline(msg.optString("role"), msg.optString("name"))
                        "peer.offline" ->
                            listener.onPeerOffline(msg.optString("role"), msg.optString("name"))
                        "pairing.state" ->
                            msg.optJSONObject("pairing")?.let { listener.onPairingState(it) }
                        "pairing.unpaired" ->
                            listener.onPairingUnpaired(msg.optInt("pairEpoch", 0), msg.optString("reason"), msg.optString("by"))
                        "offer", "answer", "candidate" ->
                            listener.onSignalMessage(type, msg)
                        "command" -> {
                            // An empty negotiationId is passed on as null.
                            val nid = msg.optString("negotiationId")
                            listener.onCommandMessage(
                                msg.optString("cmdType"),
                                msg.optJSONObject("payload"),
                                if (nid.isNotEmpty()) nid else null,
                            )
                        }
                        "error" ->
                            listener.onSignalingError(msg.optString("code"), msg.optString("message"))
                    }
                }
            }

            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                // Answers the server's close so the close handshake completes and onClosed
                // follows.
                ws.close(1000, null)
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                if (wsGen.get() != gen) return
                connected = false
                webSocket = null
                // These close codes end the session; no reconnect follows.
                val unpaired = code == 4005
                // 1000 is the normal WebSocket closure; it and the other listed codes clear
                // shouldReconnect, which also stops setOffline(false) from reopening.
                val stopReconnect = code == 1000 || code == 4002 || code == 4003 || code == 4004 || unpaired
                if (stopReconnect) shouldReconnect = false
                if (unpaired) listener.onPairingUnpaired(0, reason.ifBlank { "pairing_revoked" }, "web")
                listener.onSignalingDisconnected(reason.ifBlank { "closed($code)" })
                // Example: code 1001 with shouldReconnect still true schedules a backoff
                // reconnect.
                if (shouldReconnect && !stopReconnect) scheduleReconnect()
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                // Failures carry no close code, so every failure of the current socket reconnects
                // while shouldReconnect holds.
                if (wsGen.get() != gen) return
                connected = false
                webSocket = null
                listener.onSignalingDisconnected(t.message ?: "network_failure")
                if (shouldReconnect) scheduleReconnect()
            }
        })
    }

    /**
     * The tick calls this again on the executor thread, so heartbeats form a chain that runs until
     * the generation changes or the socket drops.
     */
    @Synchronized
    private fun schedulePing(ws: WebSocket, gen: Long) {
        if (wsGen.get() != gen || !connected) return
        // Cancelling the earlier tick keeps only one chain per client.
        heartbeat?.cancel(false)
        heartbeat = reconnectExecutor.schedule({
            if (wsGen.get() != gen || !connected) return@schedule
            val sent = System.currentTimeMillis()
            // Recorded before sending so the matching pong can clear it.
            pendingPing = sent
            val text = JSONObject().put("type", "ping").put("ts", sent).toString()
            if (!ws.send(text)) {
                // A refused send means the socket is closing or its queue is full; cancelling
                // triggers onFailure and so a reconnect.
                ws.cancel()
                return@schedule
            }
            // Watchdog: with lanActive false, a ping at 15 s is checked at 27 s and the next ping
            // goes at 30 s, so pendingPing is not overwritten before its check runs.
            reconnectExecutor.schedule({
                if (
                    wsGen.get() == gen &&
                    pendingPing == sent
                ) ws.cancel()
            }, 12, TimeUnit.SECONDS)
            schedulePing(ws, gen)
        }, if (lanActive) 45 else 15, TimeUnit.SECONDS)
    }

    @Synchronized
    private fun scheduleReconnect() {
        // Nothing is scheduled while offline; setOffline(false) restarts from attempt 0.
        if (offline || !shouldReconnect) return
        reconnectTask?.cancel(false)
        val delays = longArrayOf(1, 2, 5, 10, 30)
        // Example: attempts 0, 1, 2 and 3 wait 1, 2, 5 and 10 seconds; attempt 4 and every later
        // one waits 30.
        val delay = delays[minOf(reconnectAttempt, delays.lastIndex)]
        reconnectAttempt++
        reconnectTask = reconnectExecutor.schedule({
            synchronized(this) {
                // Rechecked under the lock because connect, disconnect or setOffline may have run
                // during the wait; an existing socket skips the reopen.
                if (shouldReconnect && !offline && webSocket == null) {
                    openWebSocket()
                }
            }
        }, delay, TimeUnit.SECONDS)
    }

    fun sendJson(obj: JSONObject): Boolean {
        // OkHttp's send returns false when the socket is closing or its outgoing queue is full,
        // and true only means the message was queued.
        val ws = webSocket ?: return false
        return ws.send(obj.toString())
    }

    @Throws(JSONException::class)
    fun sendOffer(sdp: String, negotiationId: String? = null): Boolean {
        val msg = JSONObject()
        msg.put("type", "offer")
        // org.json removes a key whose value is null, so a null negotiationId is simply absent
        // from the message.
        msg.put("negotiationId", negotiationId)
        msg.put("sdp", sdp)
        return sendJson(msg)
    }

    @Throws(JSONException::class)
    fun sendAnswer(sdp: String): Boolean {
        val msg = JSONObject().put("type", "answer").put("sdp", sdp)
        return sendJson(msg)
    }

    @Throws(JSONException::class)
    fun sendCandidate(candidate: String, sdpMid: String?, sdpMLineIndex: Int, negotiationId: String? = null): Boolean {
        val msg = JSONObject().put("type", "candidate").put("negotiationId", negotiationId)
            .put("candidate", candidate).also {
                // sdpMid is omitted when null, while sdpMLineIndex is always sent.
                if (sdpMid != null) it.put("sdpMid", sdpMid)
                it.put("sdpMLineIndex", sdpMLineIndex)
            }
        return sendJson(msg)
    }

    fun sendCommand(cmdType: String, payload: JSONObject? = null, negotiationId: String? = null): Boolean {
        // As in sendOffer, a null negotiationId is left out.
        val msg = JSONObject().put("type", "command").put("cmdType", cmdType).put("negotiationId", negotiationId)
        if (payload != null) msg.put("payload", payload)
        return sendJson(msg)
    }

    @Synchronized
    fun disconnect() {
        heartbeat?.cancel(false)
        pendingPing = null
        shouldReconnect = false
        connected = false
        reconnectAttempt = 0
        // Bumping the generation makes every callback of the socket being closed, its onClosed
        // included, return early.
        wsGen.incrementAndGet()
        reconnectTask?.cancel(false)
        reconnectTask = null
        val ws = webSocket
        // Cleared before closing so sendJson fails at once; exceptions from close are swallowed.
        webSocket = null
        runCatching { ws?.close(1000, "phone_disconnect") }
    }

    fun shutdown() {
        disconnect()
        // Call this last: after shutdownNow the executor rejects new tasks, so a later connect
        // fails when it schedules a heartbeat or reconnect.
        reconnectExecutor.shutdownNow()
    }
}
