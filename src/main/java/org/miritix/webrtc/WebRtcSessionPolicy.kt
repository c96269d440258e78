package org.miritix.webrtc

import java.io.IOException

/**
 * Pure policy helpers for WebRTC session: candidate filtering, LAN/private-IP checks, and
 * connection-state classification. No Android dependencies.
 */
object WebRtcSessionPolicy {

    private val IPV6_PRIVATE_RE = Regex(
        "^(f[cd][0-9a-f]{2}:|fe[89ab][0-9a-f]:)",
        RegexOption.IGNORE_CASE,
    )

    // ── Timing (ms) ──────────────────────────────────────────────────────────

    /** LAN-only watchdog: total time allowed to reach CONNECTED. */
    const val LAN_CONNECT_WATCHDOG_MS = 10_000L

    const val HARD_FAILURE_GRACE_SIGNALING_ONLINE_MS = 6_000L
    const val HARD_FAILURE_GRACE_SIGNALING_OFFLINE_MS = 3_000L

    /**
     * DISCONNECTED recovery window: do not tear down if ICE reaches CONNECTED/COMPLETED
     * within this window. Must exceed the longer of the two grace values.
     */
    const val DISCONNECTED_UNRECOVERABLE_MS = 30_000L

    enum class DataPlaneSeverity {
        /** ICE/DTLS reported disconnected — may self-heal. */
        DISCONNECTED,
        /** Peer connection entered FAILED. */
        FAILED,
        /** Data channel closed / app peer disappeared. */
        CHANNEL_CLOSED,
    }

    /**
     * Watchdog delay before tearing down after a data-plane failure.
     * FAILED / CHANNEL_CLOSED use a shorter grace when signaling is offline;
     * DISCONNECTED always waits the separate unrecoverable window.
     */
    fun computeFailureWatchdogDelayMs(
        severity: DataPlaneSeverity,
        signalingConnected: Boolean,
    ): Long = when (severity) {
        DataPlaneSeverity.DISCONNECTED -> DISCONNECTED_UNRECOVERABLE_MS
        DataPlaneSeverity.FAILED,
        DataPlaneSeverity.CHANNEL_CLOSED,
        -> if (signalingConnected) HARD_FAILURE_GRACE_SIGNALING_ONLINE_MS
        else HARD_FAILURE_GRACE_SIGNALING_OFFLINE_MS
    }

    // ── Video DataChannel backpressure ───────────────────────────────────────

    /**
     * After sending an IDR (keyframe or SPS/PPS config), allow P-frames roughly up to the IDR
     * burst size so delta decoders can absorb the tail of a large keyframe instead of dropping
     * every P-frame for the whole grace window.
     */
    fun computeEffectiveVideoBufferedLimit(
        isKeyOrConfig: Boolean,
        nowElapsedMs: Long,
        lastIdrSentElapsedMs: Long,
        lastIdrBytes: Long,
        basePFrameLimit: Long = 256 * 1024L,
        idrLimit: Long = 1024 * 1024L,
        idrDrainGraceMs: Long = 350L,
    ): Long {
        if (isKeyOrConfig) return idrLimit
        if (lastIdrBytes <= 0L || lastIdrSentElapsedMs <= 0L) return basePFrameLimit
        val elapsed = nowElapsedMs - lastIdrSentElapsedMs
        if (elapsed !in 0L..idrDrainGraceMs) return basePFrameLimit
        val boosted = lastIdrBytes + basePFrameLimit
        return boosted.coerceIn(basePFrameLimit, idrLimit)
    }

    // ── SDP candidate processing ─────────────────────────────────────────────

    data class ParsedIceCandidate(
        val foundation: String,
        val component: Int,
        val protocol: String,
        val priority: Long,
        val address: String,
        val port: Int,
        val type: String,
        val tcpType: String? = null,
    )

    /**
     * Parse a single ICE candidate SDP line, with an optional `candidate:` prefix.
     * Returns null if the line is not a well-formed candidate.
     */
    fun parseIceCandidate(sdpLine: String): ParsedIceCandidate? {
        var line = sdpLine.trim()
        if (line.isEmpty()) return null
        if (line.startsWith("a=", ignoreCase = true)) line = line.substring(2)
        if (line.startsWith("candidate:", ignoreCase = true)) line = line.substring(10)
        val tokens = line.trim().split(Regex("\\s+"))
        if (tokens.size < 8) return null

        val foundation = tokens[0]
        val component = tokens[1].toIntOrNull() ?: return null
        val protocol = tokens[2].lowercase()
        val priority = tokens[3].toLongOrNull() ?: return null
        val address = tokens[4]
        val port = tokens[5].toIntOrNull() ?: return null

        var type: String? = null
        var tcpType: String? = null
        var i = 6
        while (i + 1 < tokens.size) {
            when (tokens[i].lowercase()) {
                "typ" -> type = tokens[i + 1].lowercase()
                "tcptype" -> tcpType = tokens[i + 1].lowercase()
            }
            i += 2
        }
        val resolvedType = type ?: return null
        if (resolvedType.isBlank()) return null

        return ParsedIceCandidate(
            foundation = foundation,
            component = component,
            protocol = protocol,
            priority = priority,
            address = address,
            port = port,
            type = resolvedType,
            tcpType = tcpType,
        )
    }

    fun parseHostCandidateIp(sdpLine: String): String? {
        val c = parseIceCandidate(sdpLine) ?: return null
        return if (c.type == "host") c.address else null
    }

    /**
     * Filter a remote SDP — keep only a=candidate lines where [allowCandidate] returns true.
     */
    @Throws(IOException::class)
    fun filterSdpCandidates(sdp: String, allowCandidate: (String) -> Boolean): String =
        sdp.splitToSequence('\n').filter { line ->
            if (!line.startsWith("a=candidate:", ignoreCase = true)) return@filter true
            allowCandidate(line)
        }.joinToString("\n")

    fun isMdnsHostname(address: String): Boolean {
        val h = address.trim().lowercase()
        return h.endsWith(".local") && h.length > 6
    }

    fun parseIpv4ToInt(ip: String): Int? {
        val parts = ip.trim().split('.')
        if (parts.size != 4) return null
        var value = 0
        for (part in parts) {
            if (part.isEmpty() || part.length > 3) return null
            if (part.length > 1 && part[0] == '0') return null
            val n = part.toIntOrNull() ?: return null
            if (n !in 0..255) return null
            value = (value shl 8) or n
        }
        return value
    }

    fun isPrivateIpv4(ip: String): Boolean {
        val addr = parseIpv4ToInt(ip) ?: return false
        val a = (addr ushr 24) and 0xFF
        val b = (addr ushr 16) and 0xFF
        return a == 10 ||
            (a == 172 && b in 16..31) ||
            (a == 192 && b == 168) ||
            (a == 169 && b == 254)
    }

    fun isLoopbackOrUnspecified(address: String): Boolean {
        val addr = address.trim().lowercase()
        if (addr.isEmpty() || addr == "::1" || addr == "::" || addr == "0.0.0.0") return true
        val ipv4 = parseIpv4ToInt(addr) ?: return false
        val a = (ipv4 ushr 24) and 0xFF
        return a == 0 || a == 127
    }

    fun isPrivateIp(ip: String): Boolean {
        val addr = ip.trim()
        if (addr.isEmpty()) return false
        if (isLoopbackOrUnspecified(addr)) return false
        if (isPrivateIpv4(addr)) return true
        if (IPV6_PRIVATE_RE.containsMatchIn(addr)) return true
        return false
    }

    /**
     * Same IPv4 subnet check. [prefixLength] 24 = /24 by default.
     * Returns false if either address is not valid IPv4.
     */
    fun isSameSubnet(ipA: String, ipB: String, prefixLength: Int = 24): Boolean {
        if (prefixLength !in 0..32) return false
        val a = parseIpv4ToInt(ipA) ?: return false
        val b = parseIpv4ToInt(ipB) ?: return false
        val mask = if (prefixLength == 0) 0 else -1 shl (32 - prefixLength)
        return (a and mask) == (b and mask)
    }

    fun classifyTransportPath(
        localType: String,
        remoteType: String,
        localIp: String,
        remoteIp: String,
        protocol: String = "udp",
    ): String {
        val lt = localType.lowercase()
        val rt = remoteType.lowercase()
        val proto = protocol.lowercase()

        if (lt == "relay" || rt == "relay") return "unknown"
        if (lt == "srflx" || rt == "srflx") return "unknown"

        if (lt != "unknown" && rt != "unknown") {
            if (lt == "host" && rt == "host") return if (proto != "tcp") "lan-udp" else "lan-tcp"
            if (lt != "host" && rt != "host") return "unknown"
            return if (proto != "tcp") "lan-prflx" else "lan-tcp"
        }

        // Direct path counts as LAN when both ends use host, blank, private or mDNS addresses.
        val localOk = lt == "host" || localIp.isBlank() ||
            isPrivateIp(localIp) || isMdnsHostname(localIp)
        val remoteOk = rt == "host" || remoteIp.isBlank() ||
            isPrivateIp(remoteIp) || isMdnsHostname(remoteIp)
        if (localOk && remoteOk) return "lan-udp"
        return "unknown"
    }

    fun isLanTransportPath(path: String): Boolean =
        path == "lan-udp" || path == "lan-tcp" || path == "lan-prflx"

    // ── Connection state resolution ──────────────────────────────────────────

    fun resolveEffectiveState(connState: String, iceState: String): String = when {
        connState == "FAILED" || iceState == "FAILED" -> "FAILED"
        connState == "CLOSED" || iceState == "CLOSED" -> "CLOSED"
        connState == "DISCONNECTED" || iceState == "DISCONNECTED" -> "DISCONNECTED"
        connState == "CONNECTED" || iceState == "CONNECTED" || iceState == "COMPLETED" -> "CONNECTED"
        connState == "CONNECTING" || iceState == "CHECKING" -> "CONNECTING"
        else -> connState.ifBlank { "IDLE" }
    }

    /** True when signaling PEER-LEFT / peer offline should not tear down an established WebRTC session. */
    fun shouldIgnoreSignalingPeerLeft(
        hasPeerConnection: Boolean,
        effectiveWebRtcState: String,
    ): Boolean {
        if (!hasPeerConnection) return false
        return effectiveWebRtcState == "CONNECTED" ||
            effectiveWebRtcState == "DISCONNECTED" ||
            effectiveWebRtcState == "CONNECTING"
    }
}
