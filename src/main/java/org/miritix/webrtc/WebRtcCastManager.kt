/*
 * Streams encoded video, Opus audio and JSON control messages from the phone to the car over
 * WebRTC data channels on the shared hotspot LAN. startOffer builds a new PeerConnection, or
 * ICE-restarts the current one, and sends the SDP and Wi-Fi-filtered local candidates over
 * nc.control or the edge signaling client. handleRemoteAnswer and addRemoteCandidate feed the
 * car's answer and candidates back; candidates wait in a queue until the answer is applied. Every
 * callback captures the session generation and bails once startOffer or close has bumped it. Video
 * goes through one single-thread executor per slot, with task caps, buffer gates and keyframe
 * requests on shed frames. Timers on a watchdog thread report a LAN mismatch or an unrecoverable
 * data plane to the listener.
 */
package org.miritix.webrtc

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicLongArray
import java.util.concurrent.locks.LockSupport
import org.miritix.network.DiagnosticLogStore
import org.miritix.network.HotspotNetworkGuard
import org.miritix.protocol.MiritixProtocol
import org.miritix.protocol.DataChannels
import org.miritix.protocol.VideoFlags
import org.miritix.signaling.EdgeSignalingClient
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.NetworkMonitor
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * 手机端热点局域网 WebRTC 直连管理器。
 *
 * - 创建并维护 PeerConnection 以及控制、视频、音频 DataChannel；
 * - 对视频发送做按槽位的背压控制与关键帧请求，音频按缓冲量丢包；
 * - 过滤本地与远端 ICE 候选，只保留热点 Wi-Fi 局域网上的候选。
 */
class WebRtcCastManager(
    private val context: Context,
    internal val signaling: EdgeSignalingClient,
    internal val networkGuard: HotspotNetworkGuard,
    private val listener: WebRtcCastListener
) {

    /**
     * Created lazily by ensureFactory and kept for the manager's lifetime; close() and shutdown()
     * leave it in place, so later sessions reuse it.
     */
    private var factory: PeerConnectionFactory? = null
    /**
     * Non-null from a successful createPeerConnection in startOffer until the next close(); the
     * health checks and currentDisplayState treat null as idle.
     */
    private var peerConnection: PeerConnection? = null

    /**
     * Reliable, ordered nc.control channel. It carries control JSON in both directions and, for
     * local attempts, the SDP offer and local candidates.
     */
    private var controlChannel: DataChannel? = null

    // One video data channel per slot: slot i uses DataChannels.VIDEO[i].
    private val videoChannels = arrayOfNulls<DataChannel>(VIDEO_SLOT_COUNT)
    /**
     * Partially reliable nc.audio channel with no observer, so its state never affects readiness;
     * sendAudioPacket drops packets instead of queuing when it backs up.
     */
    private var audioChannel: DataChannel? = null

    /**
     * Monotonic generation for peer-connection sessions. Every Observer/DataChannel.Observer
     * callback captures the gen of the PC it was registered on and bails out unless the
     * captured value still equals the current [sessionGen], so callbacks from a superseded PC
     * cannot change the state of the current session.
     */
    internal val sessionGen = AtomicLong(0L)

    /**
     * Current offer attempt. Callbacks compare it by identity, so work for an attempt that a
     * restart or close has replaced is discarded even when the generation is unchanged.
     */
    @Volatile internal var negotiation: OfferAttempt? = null
    /**
     * Becomes true only in the answer's onSetSuccess. Until then, remote candidates are queued and
     * checkChannelsReady always reports not ready.
     */
    @Volatile internal var remoteDescriptionSet = false
    /**
     * Remote candidates that arrived before the answer was applied. They are drained in arrival
     * order once it is, and cleared on restart and close.
     */
    internal val pendingRemoteCandidates = mutableListOf<IceCandidate>()
    /**
     * Guards negotiation, remoteDescriptionSet, pendingRemoteCandidates and each attempt's
     * candidate list and flags, so a candidate is either queued or sent, never both.
     */
    internal val candidateLock = Any()

    /**
     * Distinct host IPs of remote (car) candidates seen during this session. Read by the
     * network-mismatch diagnosis once the watchdog fires.
     */
    private val observedRemoteHostIps = Collections.synchronizedSet(LinkedHashSet<String>())

    /** Set once the car advertised an mDNS (.local) host candidate during this session. */
    @Volatile private var sawRemoteMdnsCandidate = false

    /** Number of local UDP candidates gathered during this session, used by the mismatch diagnosis. */
    private val localUdpCandidateCount = AtomicInteger(0)

    /**
     * Latest ICE connection / peer connection states. Volatile because they are written from
     * libwebrtc's signaling thread and read from the watchdog executor.
     */
    @Volatile private var peerConnState: PeerConnection.PeerConnectionState = PeerConnection.PeerConnectionState.NEW
    /**
     * The two states are only used together through resolveEffectiveState; neither alone decides
     * CONNECTED.
     */
    @Volatile private var iceConnState: PeerConnection.IceConnectionState = PeerConnection.IceConnectionState.NEW
    /**
     * Set only to a LAN classification by updateTransportPath, or reset to "unknown" by startOffer
     * and close.
     */
    @Volatile var transportPath: String = "unknown"
        private set

    /**
     * Set once the data channels were ready in the current session. DISCONNECTED and CLOSED only
     * arm the failure watchdog after that.
     */
    @Volatile private var hasEverConnected = false

    /* ======================================================================
     * SCHEDULED EXECUTORS & TASK HANDLES
     * ====================================================================== */

    private val watchdogLock = Any()
    /**
     * A single daemon thread runs the LAN watchdog, the failure watchdog and the delayed transport
     * probe, so their bodies never run concurrently with each other. shutdown() stops it, after
     * which schedule calls throw and are swallowed.
     */
    private val watchdogExecutor = Executors.newSingleThreadScheduledExecutor { r ->
        val t = Thread(r, "webrtc-watchdog")
        t.isDaemon = true
        t
    }

    /**
     * The 10 s first-readiness deadline of the current attempt. It is replaced on every offer and
     * cancelled on readiness, negotiation failure or close; guarded by watchdogLock.
     */
    private var lanConnectWatchdogTask: ScheduledFuture<*>? = null
    /**
     * The pending data-plane failure report, or null; guarded by watchdogLock together with its
     * deadline.
     */
    private var failureWatchdogTask: ScheduledFuture<*>? = null
    /**
     * Wall-clock deadline of failureWatchdogTask, or 0 when none is pending.
     * scheduleFailureWatchdog uses it to keep the earlier of two deadlines.
     */
    private var failureWatchdogDeadlineMs: Long = 0L

    /** Only one mismatch event may be emitted per session generation. */
    private val mismatchEmittedForGen = AtomicLong(-1L)

    /* ======================================================================
     * VIDEO STREAMING BACKPRESSURE & SLOT REFRESH POLICY
     * ====================================================================== */

    private class VideoSendQueue {
        // Count of tasks submitted to the slot's executor that have not finished. It is
        // incremented before submission and decremented in the task's finally, or at once when
        // submission throws.
        val pending = AtomicInteger()
        // Sequence number of the last frame whose chunks were all sent, null until the first. It
        // is written only on the slot's executor thread and drives the continuity check for
        // non-priority frames.
        var lastSentSeq: Int? = null

        /** Byte size of the most recent fully-sent IDR access unit. */
        @Volatile var lastIdrBytes: Long = 0L

        /** Elapsed-realtime ms at which the most recent IDR finished sending. */
        @Volatile var lastIdrSentElapsedMs: Long = 0L
    }

    /**
     * One single-thread daemon executor per slot keeps each slot's frames in submit order, so a
     * backed-up slot cannot stall the others. The executors outlive sessions and are only stopped
     * by shutdown().
     */
    private val videoSendExecutors = Array(VIDEO_SLOT_COUNT) { slot ->
        Executors.newSingleThreadExecutor { r ->
            val t = Thread(r, "webrtc-video-$slot")
            t.isDaemon = true
            t
        }
    }

    /**
     * Replaced wholesale by each new session. A task still queued from the old session holds the
     * old queue object and cannot touch the new sequence state. Volatile so sender threads see the
     * new array.
     */
    @Volatile
    private var videoSendQueues = Array(VIDEO_SLOT_COUNT) { VideoSendQueue() }

    /**
     * Slots that shed frame(s) and must not send further non-priority frames until the next
     * IDR has been sent on that slot.
     */
    private val slotAwaitingIdr = Array(VIDEO_SLOT_COUNT) { AtomicBoolean(false) }

    /** Frames shed per slot (backlog, buffer limit, sequence gap or failed send). */
    private val videoSendDrops = Array(VIDEO_SLOT_COUNT) { AtomicLong(0) }

    /** Wall-clock ms of the last per-slot keyframe request, used for the per-slot IDR cooldown. */
    private val lastSlotIdrReqMs = AtomicLongArray(VIDEO_SLOT_COUNT)

    /**
     * Per-slot timestamp of the last WARN-level shed log, used to rate-limit it to once per
     * VIDEO_DROP_LOG_INTERVAL_MS per slot; [videoSendDrops] still counts every drop.
     */
    private val lastSlotWarnMs = LongArray(VIDEO_SLOT_COUNT) { 0L }

    /** Audio packets dropped because the channel was backed up or the send failed. */
    private val audioSendDrops = AtomicLong(0)

    /* ======================================================================
     * PUBLIC APIS
     * ====================================================================== */

    fun hasPeerConnection(): Boolean = peerConnection != null

    /** True while the probed transport path is a LAN path over the shared hotspot. */
    fun isLanDirect(): Boolean = WebRtcSessionPolicy.isLanTransportPath(transportPath)

    /**
     * Latest observed ICE/PC state for diagnostics or display state. Returns "IDLE" when no
     * peer connection has been instantiated.
     */
    fun currentDisplayState(): String = if (peerConnection != null) WebRtcSessionPolicy.resolveEffectiveState(peerConnState.name, iceConnState.name) else "IDLE"

    /**
     * True only when the control channel and the slot-0 video channel are open AND ICE+PC are
     * CONNECTED.
     */
    fun isTransportHealthy(): Boolean {
        // The failure watchdog calls this just before reporting, so a session that has recovered
        // in the meantime suppresses the report.
        if (peerConnection == null) return false
        val pcState = WebRtcSessionPolicy.resolveEffectiveState(peerConnState.name, iceConnState.name)
        if (pcState != "CONNECTED") return false
        // Audio and video slots 1 and 2 are not checked; the transport counts as healthy while
        // they are closed.
        return controlChannel?.state() == DataChannel.State.OPEN &&
            videoChannels[0]?.state() == DataChannel.State.OPEN
    }

    /**
     * Weaker than isTransportHealthy: only the combined PC/ICE state is checked, not whether any
     * data channel is open.
     */
    fun isDataPlaneActive(): Boolean {
        if (peerConnection == null) return false
        val pcState = WebRtcSessionPolicy.resolveEffectiveState(peerConnState.name, iceConnState.name)
        return pcState == "CONNECTED"
    }

    /**
     * Input is trimmed and lowercased before comparison, so " X " and "x" count as the same path
     * and do not notify twice. Non-LAN classifications are ignored, so a recorded LAN path is only
     * ever replaced by another LAN path or by a session reset.
     */
    fun updateTransportPath(path: String) {
        val normalized = path.trim().lowercase()
        if (!WebRtcSessionPolicy.isLanTransportPath(normalized)) return
        if (transportPath != normalized) {
            transportPath = normalized
            listener.onTransportPathChanged(normalized)
        }
    }

    /**
     * Diagnostic snapshot. A missing or throwing channel reports 0 buffered bytes instead of
     * failing the whole snapshot. Drop counters are reset by a new session, not by close or an ICE
     * restart.
     */
    internal fun collectChannelStats(): WebRtcChannelStats {
        val slotBuf = LongArray(VIDEO_SLOT_COUNT) { slot ->
            runCatching { videoChannels[slot]?.bufferedAmount() ?: 0L }.getOrDefault(0L)
        }
        val slotDrop = LongArray(VIDEO_SLOT_COUNT) { slot -> videoSendDrops[slot].get() }
        val audioBuf = runCatching { audioChannel?.bufferedAmount() ?: 0L }.getOrDefault(0L)
        return WebRtcChannelStats(
            slotBuf,
            slotDrop,
            audioBuf,
            audioSendDrops.get()
        )
    }

    /**
     * False whenever there is no attempt, since id is non-null and is compared with a null id; a
     * restart with a new id makes the old id stop matching.
     */
    fun hasNegotiation(id: String): Boolean = negotiation?.id == id

    /**
     * Starts a new offer. With `iceRestart` and a stable existing PeerConnection, an ICE restart
     * is done on the current instance instead of building a new session.
     */
    fun startOffer(iceRestart: Boolean = false, negotiationId: String? = null, local: Boolean = false) {
        // Runs before any path below touches factory, including the ICE-restart path that never
        // creates a PeerConnection.
        ensureFactory()
        val nextAttempt = OfferAttempt(negotiationId)
        var currentPc = peerConnection

        // Record the current network context at offer-creation time for debugging ICE filter logs.
        val snap = networkGuard.refresh()
        // Refreshed synchronously, so the logged Wi-Fi IP, prefix and links describe the network
        // at offer time rather than a cached snapshot.
        DiagnosticLogStore.info("RTC", "startOffer", mapOf(
            "iceRestart" to iceRestart, "negId" to (negotiationId?.take(8) ?: "-"),
            "wifi" to snap.wifiConnected, "vpn" to snap.vpnActive,
            "vpnBlocksBind" to snap.vpnBlocksWifiBind,
            "iface" to (snap.interfaceName ?: "-"),
            "ip" to (snap.wifiIp ?: "-"), "prefix" to snap.prefixLength,
            "links" to snap.links.joinToString(",") { "${it.address.hostAddress}/${it.prefix}" }))

        // Reset the local UDP candidate counter at the start of every ICE session.
        localUdpCandidateCount.set(0)

        // If there is an existing live PeerConnection and it's an iceRestart, perform a lightweight restart within the current instance.
        if (iceRestart && currentPc != null && currentPc.signalingState() == PeerConnection.SignalingState.STABLE) {
            // The ICE-restart path keeps the PeerConnection, channels, send queues, drop counters
            // and hasEverConnected. Only the attempt, the applied-answer flag and the queued
            // remote candidates are reset, under the lock.
            nextAttempt.local = local
            synchronized(candidateLock) {
                negotiation = nextAttempt
                remoteDescriptionSet = false
                pendingRemoteCandidates.clear()
            }
            // The generation is not bumped here, so observers on the existing PC stay live; work
            // for the superseded attempt is filtered by negotiation identity instead.
            val gen = sessionGen.get()
            // Allows one more mismatch report for this generation, because the restarted attempt
            // can fail for a different reason than the last one.
            mismatchEmittedForGen.set(-1L)
            scheduleLanConnectWatchdog(gen, nextAttempt)

            val constraints = MediaConstraints().apply {
                // Makes createOffer generate fresh ICE credentials. The new ufrags recorded in
                // createAndSendOffer then filter out local candidates still carrying the old ones.
                mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
            }
            createAndSendOffer(currentPc, constraints, nextAttempt)
            return
        }

        // Under normal circumstances, initialize a brand-new session.
        close()

        // Assigned after close(), which nulls negotiation, so the new attempt survives the
        // teardown.
        negotiation = nextAttempt
        // Bump the generation counter so any callback still in flight from the prior session
        // (see [sessionGen] kdoc) bails on its first instruction.
        val gen = sessionGen.incrementAndGet()

        // Every state read by the health checks, readiness and diagnostics is reset before the new
        // PC can deliver its first callback.
        peerConnState = PeerConnection.PeerConnectionState.NEW
        iceConnState = PeerConnection.IceConnectionState.NEW
        hasEverConnected = false
        transportPath = "unknown"
        observedRemoteHostIps.clear()
        sawRemoteMdnsCandidate = false
        // Reset mismatch guard generation marker.
        mismatchEmittedForGen.set(-1L)
        // Fresh queues start with lastSentSeq null, so the first frame each slot sends in the new
        // session must be priority.
        videoSendQueues = Array(VIDEO_SLOT_COUNT) { VideoSendQueue() }

        // Clears gating, drop counts and keyframe cooldowns per slot, so the new session's first
        // shed requests a keyframe immediately.
        for (i in 0 until VIDEO_SLOT_COUNT) {
            slotAwaitingIdr[i].set(false)
            videoSendDrops[i].set(0)
            lastSlotIdrReqMs.set(i, 0L)
        }
        audioSendDrops.set(0)
        // Tells the listener the path is unknown again, matching the reset of transportPath above.
        listener.onTransportPathChanged("unknown")

        // No ICE servers: only local host candidates are gathered.
        val rtcConfig = PeerConnection.RTCConfiguration(emptyList())
        // Max-bundle with mandatory RTCP mux puts every data channel on one transport, so a single
        // selected candidate pair carries control, video and audio.
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
        rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL
        // TCP candidates are gathered as well; they pass through the same Wi-Fi filter in
        // onIceCandidate as UDP ones.
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED
        // Gathering keeps running after the first round, so candidates that appear later, for
        // example after the hotspot link changes, are still trickled.
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        rtcConfig.iceCandidatePoolSize = 0

        // All callbacks below capture gen from this call; the generation check on their first line
        // discards events from an older PC.
        val connection = factory!!.createPeerConnection(rtcConfig, object : PeerConnection.Observer {
            override fun onSignalingChange(newState: PeerConnection.SignalingState) {}

            override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
                // The state is stored before it is evaluated, so handleStateTransition reads both
                // the new ICE state and the latest PC state.
                if (sessionGen.get() != gen) return
                Log.i(TAG, "onIceConnectionChange: $newState")
                DiagnosticLogStore.info("ICE", "iceConnectionChange=$newState", mapOf("pc" to peerConnState.name))
                // A null state keeps the previous value but still re-evaluates the combined state.
                if (newState != null) iceConnState = newState
                handleStateTransition(gen)
            }

            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            // Gathering changes are only logged; they never affect the session.
            override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
                if (sessionGen.get() != gen) return
                DiagnosticLogStore.info("ICE", "iceGatheringChange=$newState")
            }

            override fun onIceCandidate(candidate: IceCandidate) {
                if (sessionGen.get() != gen) return
                // Counted before any filtering, so the mismatch diagnosis sees how many UDP
                // candidates the stack produced even when every one is dropped.
                val parsed = WebRtcSessionPolicy.parseIceCandidate(candidate.sdp)
                if (parsed?.protocol == "udp") localUdpCandidateCount.incrementAndGet()
                // The cached snapshot is used first; a refresh only runs when it reports Wi-Fi
                // down or no links.
                var snap = networkGuard.snapshot.value

                // If the snapshot says Wi-Fi is down or has no links, refresh it synchronously
                // instead of dropping the candidate on a stale snapshot.
                if (!snap.wifiConnected || snap.links.isEmpty()) {
                    snap = networkGuard.refresh()
                }

                if (!snap.wifiConnected) {
                    Log.d(TAG, "Dropped outbound candidate while Wi-Fi is disconnected: ${candidate.sdp}")
                    DiagnosticLogStore.warn("ICE", "drop local cand (wifi=false)",
                        mapOf("sdp" to candidate.sdp))
                    return
                }
                // Local candidates are checked with the flag set to true; remote ones go through
                // isRemoteHotspotCandidate with false.
                if (!snap.allowsCandidate(candidate.sdp, true)) {
                    Log.d(TAG, "Filtered outbound non-Wi-Fi/non-host candidate: ${candidate.sdp}")
                    DiagnosticLogStore.info("ICE", "drop local cand (non-wifi)",
                        mapOf("sdp" to candidate.sdp))
                    return
                }
                DiagnosticLogStore.info("ICE", "local cand ok", mapOf("sdp" to candidate.sdp))

                // Candidates gathered before the offer was sent are buffered, so none leaves ahead
                // of the SDP. createAndSendOffer flips offerSent and takes this list under the
                // same lock, so each candidate goes out exactly once.
                synchronized(candidateLock) {
                    // Re-check under lock that we're still on the same session.
                    if (sessionGen.get() != gen) return
                    val currentNegotiation = negotiation ?: return
                    if (currentNegotiation.failed) return
                    if (currentNegotiation.offerSent) {
                        // Sent while still holding candidateLock; sendLocalCandidate does not take
                        // the lock again.
                        sendLocalCandidate(candidate, currentNegotiation)
                    } else {
                        currentNegotiation.localCandidates.add(candidate)
                    }
                }
            }

            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
            override fun onAddStream(stream: MediaStream?) {}
            override fun onRemoveStream(stream: MediaStream?) {}
            override fun onDataChannel(channel: DataChannel?) {}
            override fun onRenegotiationNeeded() {}
            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {}
            // Mirrors onIceConnectionChange for the PC-level state; both feed the same combined
            // evaluation.
            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
                if (sessionGen.get() != gen) return
                Log.i(TAG, "onConnectionChange: $newState")
                DiagnosticLogStore.info("RTC", "connectionChange=$newState", mapOf("ice" to iceConnState.name))
                if (newState != null) peerConnState = newState
                handleStateTransition(gen)
            }
        })

        // negotiation already points at nextAttempt, so failNegotiation accepts it and reports
        // session.unavailable with this detail.
        if (connection == null) {
            failNegotiation(nextAttempt, "无法创建手机端 WebRTC 连接，请重试")
            return
        }
        // Published before the channels exist; isTransportHealthy and checkChannelsReady read the
        // channels as null until each is assigned.
        peerConnection = connection

        // 1. Create Control Channel — reliable and ordered.
        val controlInit = DataChannel.Init().apply {
            // No retransmit limits are set, so control messages are fully reliable as well as
            // ordered.
            ordered = true
        }
        val cc = connection.createDataChannel("nc.control", controlInit)
        cc.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {}
            override fun onStateChange() {
                if (sessionGen.get() != gen) return
                // The state is read from the channel itself because onStateChange carries no
                // argument.
                val state = cc.state()
                Log.i(TAG, "nc.control state=$state")
                DiagnosticLogStore.info("DC", "nc.control=$state")
                // Opening is one of the events that can complete readiness; the slot-0 video
                // channel and the PC state callbacks call the same check.
                if (state == DataChannel.State.OPEN) {
                    checkChannelsReady()
                } else if (state == DataChannel.State.CLOSED && hasEverConnected) {
                    // Control channel closed after the session was up: arm the failure watchdog
                    // without waiting for the PC-level state change.
                    val delayMs = WebRtcSessionPolicy.computeFailureWatchdogDelayMs(
                        WebRtcSessionPolicy.DataPlaneSeverity.CHANNEL_CLOSED, signaling.isConnected
                    )
                    // Closure before the first readiness is ignored here; the LAN watchdog covers
                    // that case.
                    scheduleFailureWatchdog(gen, delayMs, "投屏控制通道已关闭且无法恢复")
                }
            }

            override fun onMessage(buffer: DataChannel.Buffer) {
                if (sessionGen.get() != gen) return
                // Reads all remaining bytes and decodes them as UTF-8 JSON. A payload that is not
                // a JSON object is logged and dropped and never reaches the listener.
                val data = ByteArray(buffer.data.remaining())
                buffer.data.get(data)
                try {
                    val json = JSONObject(String(data, Charsets.UTF_8))
                    listener.onControlMessage(json)
                } catch (e: Throwable) {
                    Log.w(TAG, "Malformed JSON on nc.control: ${e.message}")
                }
            }
        })
        // Assigned after the observer is registered, so the OPEN callback's readiness check may
        // see controlChannel still null and wait for a later event.
        controlChannel = cc

        // 2. Create video channels — one ordered DC per slot with maxRetransmits=1, so a frame
        // gets a single retransmit before it is treated as lost.
        for (slot in 0 until VIDEO_SLOT_COUNT) {
            // maxRetransmitTimeMs stays -1, meaning unset, so only the single-retransmit count
            // bounds delivery; ordered delivery keeps chunks of one frame in sequence.
            val videoInit = DataChannel.Init().apply {
                ordered = true
                maxRetransmits = 1
                maxRetransmitTimeMs = -1
            }
            // Labels come from DataChannels.VIDEO by slot index, so that list must hold at least
            // VIDEO_SLOT_COUNT entries.
            videoChannels[slot] = connection.createDataChannel(DataChannels.VIDEO[slot], videoInit)
        }
        // Only the slot-0 channel takes part in the readiness check.
        videoChannels[0]?.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {}
            // Any state change on slot 0 re-runs the readiness check; slots 1 and 2 have no
            // observer.
            override fun onStateChange() { if (sessionGen.get() == gen) checkChannelsReady() }
            override fun onMessage(buffer: DataChannel.Buffer) {}
        })

        // 3. Create Audio Channel — ordered with maxRetransmits=1.
        val audioInit = DataChannel.Init().apply {
            // Same delivery settings as the video channels: ordered, with one retransmit before a
            // packet counts as lost.
            ordered = true
            maxRetransmits = 1
            maxRetransmitTimeMs = -1
        }
        audioChannel = connection.createDataChannel("nc.audio", audioInit)

        // Armed before the offer is created, so the 10 s deadline covers offer creation, answer
        // and ICE together.
        scheduleLanConnectWatchdog(gen, nextAttempt)
        val offerConstraints = MediaConstraints()
        // Empty constraints for a fresh session, unlike the IceRestart constraint on the restart
        // path.
        createAndSendOffer(connection, offerConstraints, nextAttempt)
    }

    /**
     * Applies the SDP Answer for the current negotiation.
     */
    @Throws(IOException::class)
    fun handleRemoteAnswer(sdp: String, negotiationId: String? = null) {
        // Without a PC the answer is ignored. The gen captured here lets the success callback
        // detect a session started in the meantime.
        val pc = peerConnection ?: return
        val gen = sessionGen.get()
        // Only the first answer for the current attempt is accepted, and only after its offer was
        // sent. Duplicate, mismatched-id, pre-offer and failed-attempt answers return with no
        // effect; answerReceived is set under the lock so a second copy loses the race.
        val attempt = synchronized(candidateLock) {
            val current = negotiation ?: return
            if (current.id != negotiationId || !current.offerSent || current.failed || current.answerReceived) return
            current.answerReceived = true
            current
        }

        // Drop answer candidates that are not on the hotspot LAN.
        val filteredSdp = WebRtcSessionPolicy.filterSdpCandidates(sdp, ::isRemoteHotspotCandidate)
        // The before/after candidate counts are only logged; they show how many answer candidates
        // the hotspot filter removed.
        val origCandCount = sdp.lineSequence().count { it.startsWith("a=candidate:", ignoreCase = true) }
        val keptCandCount = filteredSdp.lineSequence().count { it.startsWith("a=candidate:", ignoreCase = true) }
        DiagnosticLogStore.info("RTC", "handleRemoteAnswer", mapOf(
            "negId" to (negotiationId?.take(8) ?: "-"),
            "totalCands" to origCandCount, "keptCands" to keptCandCount))

        // The filtered SDP is applied, so host candidates embedded in the answer that are off the
        // hotspot LAN never reach ICE.
        val answerDesc = SessionDescription(SessionDescription.Type.ANSWER, filteredSdp)
        pc.setRemoteDescription(WebRtcCastManagerAnswerSdpObserver(this, pc, gen, attempt), answerDesc)
    }

    /**
     * Integrates IceCandidates announced via the EdgeSignalingClient.
     */
    fun addRemoteCandidate(
        sdpMid: String?,
        sdpMLineIndex: Int,
        candidateSdp: String,
        negotiationId: String? = null
    ) {
        // Candidates with another negotiation id, or with no attempt in progress, are discarded
        // before any bookkeeping.
        val currentNegotiation = negotiation ?: return
        if (currentNegotiation.id != negotiationId) return

        // Record the car's host candidate IP so watchdog diagnostics can classify the mismatch.
        // Candidates without a parsable host are ignored.
        val candIp = WebRtcSessionPolicy.parseHostCandidateIp(candidateSdp) ?: return
        // Remote hosts are recorded before the LAN filter, so the mismatch diagnosis can name
        // off-LAN car addresses it rejected.
        when {
            WebRtcSessionPolicy.isMdnsHostname(candIp) -> {
                sawRemoteMdnsCandidate = true
            }
            // Only hosts that parse as IPv4 are recorded; other forms are skipped.
            WebRtcSessionPolicy.parseIpv4ToInt(candIp) != null -> {
                observedRemoteHostIps.add(candIp)
            }
            else -> { /* skip — neither numeric nor mDNS */ }
        }

        // Checked against the cached network snapshot without a refresh, unlike local candidates,
        // which refresh when Wi-Fi looks down.
        if (!isRemoteHotspotCandidate(candidateSdp)) {
            Log.d(TAG, "Filtered inbound non-LAN host candidate: $candidateSdp")
            DiagnosticLogStore.warn("ICE", "drop remote cand",
                mapOf("host" to candIp, "sdp" to candidateSdp))
            return
        }

        // The candidate object is built outside the lock; the decision to queue or add is made
        // under it.
        val candidate = IceCandidate(sdpMid, sdpMLineIndex, candidateSdp)
        // The attempt is checked again under the lock because it may have been replaced since the
        // unlocked read at the top. Without a PC or an applied answer, the candidate waits for the
        // answer's success callback.
        val pcToAdd = synchronized(candidateLock) {
            if (negotiation != currentNegotiation || currentNegotiation.failed) return
            val activePc = peerConnection
            if (activePc == null || !remoteDescriptionSet) {
                pendingRemoteCandidates.add(candidate)
                DiagnosticLogStore.info("ICE", "queue remote cand",
                    mapOf("host" to candIp, "sdp" to candidateSdp))
                null
            } else {
                activePc
            }
        }
        // addIceCandidate runs outside the lock, after the decision was made under it.
        if (pcToAdd != null) {
            DiagnosticLogStore.info("ICE", "add remote cand",
                mapOf("host" to candIp, "sdp" to candidateSdp))
            pcToAdd.addIceCandidate(candidate)
        }
    }

    /**
     * Applies the network guard's remote-candidate rule to the current snapshot; it also serves as
     * the per-line filter on answer SDP.
     */
    private fun isRemoteHotspotCandidate(candidateSdp: String): Boolean {
        return networkGuard.snapshot.value.allowsCandidate(candidateSdp, false)
    }

    /* ======================================================================
     * MEDIA STREAMING RELAYS (Backpressure-Aware control)
     * ====================================================================== */

    /**
     * Sends an encoded video access unit over the slot's video channel with backpressure control.
     * Includes lazy single-slot IDR logic and pending cap shedding.
     */
    fun sendVideoFrame(
        slotIndex: Int,
        frameSeq: Int,
        ptsUs: Long,
        videoFlags: Int,
        h264: ByteArray
    ) {
        // Out-of-range slots, a missing channel and a non-open channel return silently, without
        // counting a drop or requesting a keyframe.
        if (slotIndex < 0 || slotIndex >= VIDEO_SLOT_COUNT) return
        // Captured on the caller's thread, so a task queued before close or a new offer exits on
        // its first check.
        val gen = sessionGen.get()
        val state = videoSendQueues[slotIndex]
        val dc = videoChannels[slotIndex] ?: return
        if (dc.state() != DataChannel.State.OPEN) return
        // Bit 0 marks an IDR and bit 1 a codec config frame. Either makes the frame priority, which
        // skips the continuity check and uses the larger buffer limit.
        val isIdr = (videoFlags and VideoFlags.KEYFRAME) != 0
        val isConfig = (videoFlags and VideoFlags.CODEC_CONFIG) != 0
        val priority = isIdr || isConfig

        // getAndIncrement reserves a place before submitting. With 8 tasks already queued,
        // pendingCount is 8, the reservation is undone and the frame is shed, priority or not.
        val pendingCount = state.pending.getAndIncrement()
        if (pendingCount >= MAX_PENDING_VIDEO_TASKS_PER_SLOT) {
            state.pending.decrementAndGet()
            triggerVideoSlotShed(slotIndex, "executor backlog ($pendingCount)")
            return
        }

        try {
            // The task runs on the slot's own thread, so lastSentSeq and the chunk sends of one
            // slot never interleave.
            videoSendExecutors[slotIndex].execute {
                try {
                    // Stale tasks return here; the finally still releases their pending count.
                    if (sessionGen.get() != gen) return@execute

                    val currentDc = videoChannels[slotIndex]
                    if (currentDc == null || currentDc.state() != DataChannel.State.OPEN) {
                        return@execute
                    }

                    // 1. Non-priority frames are only sent when they directly follow the last
                    // sent frame and the slot is not waiting for a keyframe after a shed.
                    val lastSeq = state.lastSentSeq
                    // Sequence numbers wrap at 16 bits. After lastSeq 65535, frame 0 is contiguous
                    // because (65535 + 1) and 0xFFFF is 0; after 10, frame 12 is a gap.
                    val seqGap = lastSeq != null && frameSeq != ((lastSeq + 1) and 0xFFFF)
                    // A non-priority frame is shed when the slot has sent nothing yet in this
                    // session, when it does not follow the last sent frame, or while the slot
                    // waits for an IDR.
                    if (!priority && (lastSeq == null || seqGap || slotAwaitingIdr[slotIndex].get())) {
                        triggerVideoSlotShed(slotIndex, "waiting for keyframe after a sequence gap")
                        return@execute
                    }

                    // 2. Read the channel's current bufferedAmount.
                    val currentBuf = currentDc.bufferedAmount()

                    // 3. Buffer gate: the limit depends on frame priority and on how recently
                    //    the last IDR was sent and how large it was.
                    val effectiveLimit = WebRtcSessionPolicy.computeEffectiveVideoBufferedLimit(
                        priority, android.os.SystemClock.elapsedRealtime(),
                        state.lastIdrSentElapsedMs, state.lastIdrBytes,
                        VIDEO_PFRAME_BUFFERED_LIMIT, VIDEO_IDR_BUFFERED_LIMIT, IDR_DRAIN_GRACE_MS)
                    // The frame is shed without sending any chunk, so lastSentSeq stays put and
                    // the next non-priority frame is shed as a gap until a priority frame gets
                    // through.
                    if (currentBuf > effectiveLimit) {
                        triggerVideoSlotShed(slotIndex, "bufferedAmount=${currentBuf / 1024}KB > ${effectiveLimit / 1024}KB")
                        return@execute
                    }

                    // 4. Write frame to WebRTC DataChannel
                    val segments = MiritixProtocol.encodeVideoChunks(
                        slotIndex, frameSeq, ptsUs, videoFlags, h264, VIDEO_CHUNK_SIZE
                    )
                    // Large IDRs (more than IDR_PACING_CHUNK_THRESHOLD chunks) pause briefly after
                    // every IDR_PACING_BURST_CHUNKS chunks; other frames are sent without pauses.
                    val paceIdr = isIdr && segments.size > IDR_PACING_CHUNK_THRESHOLD
                    // Pacing example: a 12-chunk IDR exceeds the threshold of 6 and pauses after
                    // chunks 5 and 10, but not after 12 because nothing follows. A 6-chunk IDR
                    // never pauses.
                    for (i in segments.indices) {
                        // Stopping mid-frame on a session change or channel close counts no drop;
                        // lastSentSeq is not advanced, so later non-priority frames see a gap.
                        if (sessionGen.get() != gen || currentDc.state() != DataChannel.State.OPEN) return@execute
                        // Chunks are sent as binary messages; send returning false means the
                        // channel refused the chunk.
                        val ok = currentDc.send(DataChannel.Buffer(ByteBuffer.wrap(segments[i]), true))
                        // The chunks already sent stay sent; lastSentSeq is not updated, and the
                        // shed arms the slot to wait for an IDR.
                        if (!ok) {
                            triggerVideoSlotShed(slotIndex, "dc.send() returned false at chunk $i/${segments.size}")
                            return@execute
                        }
                        if (paceIdr && (i + 1) % IDR_PACING_BURST_CHUNKS == 0 && i + 1 < segments.size) {
                            // Blocks only this slot's thread for about 0.5 ms between bursts,
                            // giving the channel a moment to drain while a large IDR goes out.
                            LockSupport.parkNanos(IDR_PACING_PAUSE_NANOS)
                        }
                    }

                    // Updated only after every chunk was accepted, which is what the continuity
                    // check relies on.
                    state.lastSentSeq = frameSeq
                    // A complete IDR clears the wait and records its size and send time, which
                    // computeEffectiveVideoBufferedLimit uses for frames sent soon afterwards.
                    if (isIdr) {
                        state.lastIdrBytes = h264.size.toLong()
                        state.lastIdrSentElapsedMs = android.os.SystemClock.elapsedRealtime()
                        slotAwaitingIdr[slotIndex].set(false)
                    }
                    // A non-IDR priority frame sent after a gap: mark the slot so it waits for
                    // the next IDR.
                    if (isConfig && !isIdr && (lastSeq == null || seqGap)) {
                        // The config frame bypassed the continuity check, so the slot is gated
                        // until a real IDR arrives.
                        slotAwaitingIdr[slotIndex].set(true)
                    }
                } catch (e: Throwable) {
                    // Only react to errors of the current session.
                    if (sessionGen.get() == gen) {
                        // Errors from a superseded session are ignored, so they neither count
                        // drops nor request keyframes for the new one.
                        triggerVideoSlotShed(slotIndex, "send exception: ${e.message}")
                    }
                } finally {
                    // Runs on every exit path of the task, including the early returns, so the
                    // backlog count never leaks.
                    state.pending.decrementAndGet()
                }
            }
        } catch (e: Throwable) {
            // executor may be shutdown/rejected — return the in-flight slot
            state.pending.decrementAndGet()
        }
    }

    /** Sends an Opus audio packet on nc.audio; drops it when the channel is backed up. */
    fun sendAudioPacket(
        audioSeq: Int,
        ptsUs: Long,
        audioFlags: Int,
        opusBytes: ByteArray
    ) {
        // No channel, or a channel that is not open, returns without counting a drop; only
        // backlog, refused sends and exceptions are counted.
        val dc = audioChannel ?: return
        try {
            if (dc.state() != DataChannel.State.OPEN) return
            // Example: with 5000 bytes buffered, above the 4096-byte limit, the packet is dropped
            // instead of adding latency behind queued audio.
            if (dc.bufferedAmount() > AUDIO_BUFFERED_LIMIT) {
                audioSendDrops.incrementAndGet()
                return
            }
            // Encoded only after the buffer check passes, so dropped packets cost no encoding
            // work.
            val pkg = MiritixProtocol.encodeAudioPacket(audioSeq, ptsUs, audioFlags, opusBytes)
            val ok = dc.send(DataChannel.Buffer(ByteBuffer.wrap(pkg), true))
            // A refused send counts as a drop; there is no retry.
            if (!ok) audioSendDrops.incrementAndGet()
        } catch (_: Throwable) {
            // Any exception, for example from a channel closed during the call, counts as a single
            // drop.
            audioSendDrops.incrementAndGet()
        }
    }

    /**
     * Transmits text control JSON packets over the reliable WebRTC DataChannel.
     */
    fun sendControlJson(json: JSONObject): Boolean {
        // Returns false when there is no channel, the channel is not open or the call throws;
        // otherwise it returns the result of send.
        val dc = controlChannel ?: return false
        return try {
            if (dc.state() != DataChannel.State.OPEN) return false
            val text = json.toString()
            // Sent as a text message, unlike the binary video and audio buffers.
            val buffer = DataChannel.Buffer(ByteBuffer.wrap(text.toByteArray(Charsets.UTF_8)), false)
            dc.send(buffer)
        } catch (_: Throwable) {
            false
        }
    }

    /** Closes the active WebRTC session and tears down both peer-connection and DataChannels. */
    fun close() {
        // Increment BEFORE dropping references so any callback already running (or about to run)
        // on libwebrtc's signaling thread sees its captured gen as stale.
        sessionGen.incrementAndGet()
        // Both timers are cancelled before the references go, so neither fires against the
        // torn-down session.
        cancelLanConnectWatchdog()
        cancelFailureWatchdog()
        synchronized(candidateLock) {
            negotiation = null
            remoteDescriptionSet = false
            pendingRemoteCandidates.clear()
        }
        // Remote-candidate evidence is cleared so a later session's mismatch diagnosis starts
        // empty.
        observedRemoteHostIps.clear()
        sawRemoteMdnsCandidate = false
        // Each close is wrapped separately, so one throwing channel does not stop the rest from
        // closing.
        try { controlChannel?.close() } catch (_: Throwable) {}
        for (i in 0 until VIDEO_SLOT_COUNT) {
            try { videoChannels[i]?.close() } catch (_: Throwable) {}
            // Video slot references are nulled as they are closed, so queued send tasks find no
            // channel and exit.
            videoChannels[i] = null
            slotAwaitingIdr[i].set(false)
            lastSlotIdrReqMs.set(i, 0L)
        }
        try { audioChannel?.close() } catch (_: Throwable) {}
        // The PeerConnection is closed after its channels.
        try { peerConnection?.close() } catch (_: Throwable) {}
        // The references are nulled only after the closes above; until then other threads may
        // still see a closing channel.
        controlChannel = null
        audioChannel = null
        peerConnection = null
        peerConnState = PeerConnection.PeerConnectionState.NEW
        iceConnState = PeerConnection.IceConnectionState.NEW
        hasEverConnected = false
        transportPath = "unknown"
    }

    /**
     * After shutdown the executors reject work: keyframe, probe and watchdog scheduling is
     * swallowed, and video submissions release their pending count at once.
     */
    fun shutdown() {
        close()
        watchdogExecutor.shutdownNow()
        for (e in videoSendExecutors) e.shutdownNow()
    }

    /* ======================================================================
     * INTERNAL DATA PLANE ACTION TRIGGERS & WATCHDOGS
     * ====================================================================== */

    /**
     * Counts a shed frame, arms per-slot gating until the next IDR, logs at a limited rate and
     * requests a keyframe for this slot, subject to the per-slot cooldown.
     */
    private fun triggerVideoSlotShed(physicalSlot: Int, reason: String) {
        // Every shed is counted, including those whose log line is rate-limited.
        val drops = videoSendDrops[physicalSlot].incrementAndGet()
        // armedNow is true only for the first shed since the slot was last cleared by an IDR or a
        // reset; that case bypasses the keyframe cooldown.
        val armedNow = slotAwaitingIdr[physicalSlot].compareAndSet(false, true)
        val now = System.currentTimeMillis()
        // Wall-clock rate limit: at most one WARN per slot every 2 s, whatever the drop rate.
        if (now - lastSlotWarnMs[physicalSlot] >= VIDEO_DROP_LOG_INTERVAL_MS) {
            lastSlotWarnMs[physicalSlot] = now
            Log.w(
                TAG,
                "Slot $physicalSlot shed frame ($reason); requesting single-slot IDR (sendDrops=$drops)"
            )
        }
        // Cooldown example: a request at 1000 ms blocks further requests at 1200 ms unless this
        // shed armed the slot; at 1300 ms one is sent. The compare-and-set lets only one of two
        // racing sheds request it.
        val lastIdrMs = lastSlotIdrReqMs.get(physicalSlot)
        if ((armedNow || now - lastIdrMs >= SLOT_IDR_COOLDOWN_MS) &&
            lastSlotIdrReqMs.compareAndSet(physicalSlot, lastIdrMs, now)
        ) {
            // The listener gets the slot index and is expected to produce an IDR for that slot
            // only.
            listener.onRequestKeyFrame(physicalSlot)
        }
    }

    /**
     * Runs on every ICE or PC state callback and decides what to tell the listener and which
     * watchdog to arm.
     */
    private fun handleStateTransition(gen: Long) {
        // A late callback from a superseded PC must not change the new session's state.
        if (sessionGen.get() != gen) return

        // The effective state combines PC and ICE; CONNECTED here means both layers agree.
        val state = WebRtcSessionPolicy.resolveEffectiveState(peerConnState.name, iceConnState.name)
        if (state == "CONNECTED") {
            // ICE + PC CONNECTED alone is not enough; checkChannelsReady() emits "CONNECTED"
            // only once the channels are open as well.
            if (!checkChannelsReady() && !hasEverConnected) {
                // Channels not yet open — keep UI on CONNECTING until they are.
                listener.onConnectionState("CONNECTING")
            }
        } else {
            // Every non-CONNECTED state is forwarded as-is, including DISCONNECTED before the
            // first connection.
            listener.onConnectionState(state)
        }

        when (state) {
            "CONNECTED" -> {
                // Probe the selected candidate pair now and once more after 1.5 s.
                val pcSnap = peerConnection ?: return
                // The first probe runs at once; the 1.5 s second probe catches a pair that changed
                // after the first report.
                probeTransportPath(pcSnap, gen)
                try {
                    // Scheduling fails quietly once the watchdog executor has been shut down.
                    watchdogExecutor.schedule(Runnable {
                        if (sessionGen.get() == gen) {
                            val pc = peerConnection ?: return@Runnable
                            probeTransportPath(pc, gen)
                        }
                    }, 1500, TimeUnit.MILLISECONDS)
                } catch (_: Throwable) {}
            }
            "DISCONNECTED" -> {
                // DISCONNECTED before the first connection is part of normal negotiation; only
                // arm the watchdog once the session has connected.
                if (!hasEverConnected) return
                // The delay depends on severity and on whether the edge signaling client is still
                // connected.
                scheduleFailureWatchdog(gen, WebRtcSessionPolicy.computeFailureWatchdogDelayMs(WebRtcSessionPolicy.DataPlaneSeverity.DISCONNECTED, signaling.isConnected), "热点直连数据通道长时间断开且无法恢复")
            }
            "CLOSED" -> {
                if (!hasEverConnected) return
                // CLOSED uses the FAILED severity, so its delay matches an outright failure.
                scheduleFailureWatchdog(gen, WebRtcSessionPolicy.computeFailureWatchdogDelayMs(WebRtcSessionPolicy.DataPlaneSeverity.FAILED, signaling.isConnected), "投屏数据连接已关闭且无法恢复")
            }
            "FAILED" -> {
                // The pair snapshot is taken before either report, so the log shows what ICE
                // tried.
                captureIceStatsSnapshot("state_failed")
                if (!hasEverConnected) {
                    // A failure before any connection is treated as a network mismatch, reported
                    // at most once per generation.
                    emitNetworkMismatchOnce(gen)
                }
                // The failure watchdog is armed even before the first connection, unlike
                // DISCONNECTED and CLOSED.
                scheduleFailureWatchdog(gen, WebRtcSessionPolicy.computeFailureWatchdogDelayMs(WebRtcSessionPolicy.DataPlaneSeverity.FAILED, signaling.isConnected), "热点局域网直连失败，请确认手机已连接车机 Wi-Fi 热点")
            }
        }
    }

    /**
     * Called from channel callbacks, state transitions and the LAN watchdog. It returns true and
     * re-emits CONNECTED every time all conditions hold; the announcement and stats run only on
     * the first success of a session.
     */
    internal fun checkChannelsReady(): Boolean {
        if (!remoteDescriptionSet) return false
        val ctrlOpen = controlChannel?.state() == DataChannel.State.OPEN
        val videoOpen = videoChannels[0]?.state() == DataChannel.State.OPEN
        val pcState = currentDisplayState()
        if (ctrlOpen && videoOpen && pcState == "CONNECTED") {
            if (!hasEverConnected) {
                // First activation this session: announce it over nc.control.
                sendControlJson(JSONObject().put("cmd", "session.lanSignal"))
                DiagnosticLogStore.info("RTC", "channels ready (CONNECTED)")
                // Snapshot the candidate pairs ICE settled on.
                captureIceStatsSnapshot("connected")
            }
            // Set after the first-time block and kept across an ICE restart, so the announcement
            // is not repeated for the same PeerConnection.
            hasEverConnected = true
            // Readiness cancels both deadlines; a later DISCONNECTED or CLOSED arms the failure
            // watchdog again.
            cancelLanConnectWatchdog()
            cancelFailureWatchdog()
            listener.onConnectionState("CONNECTED")
            return true
        }
        return false
    }

    /**
     * Replaces any previous deadline; the check always fires 10 s after this call.
     */
    private fun scheduleLanConnectWatchdog(gen: Long, attempt: OfferAttempt) {
        synchronized(watchdogLock) {
            lanConnectWatchdogTask?.cancel(false)
            lanConnectWatchdogTask = try {
                watchdogExecutor.schedule(Runnable {
                    // Exits if the session or attempt was replaced, or if the channels are ready
                    // by now, in which case checkChannelsReady has also announced CONNECTED.
                    if (sessionGen.get() != gen || negotiation != attempt || checkChannelsReady()) return@Runnable
                    // Capture ICE pair statistics at the moment the deadline expires.
                    captureIceStatsSnapshot("lan_watchdog_10s")
                    // Separates ICE success with closed channels, which fails the negotiation,
                    // from no connectivity at all, which is diagnosed as a network mismatch.
                    if (currentDisplayState() == "CONNECTED") {
                        // PC reached CONNECTED but data channels never opened — not a network
                        // mismatch; it's a channel-establishment failure.
                        DiagnosticLogStore.error("RTC", "watchdog: ICE connected but DataChannel not open")
                        failNegotiation(attempt, "热点已连通，但手机投屏数据通道没有打开")
                    } else {
                        // Reports a mismatch but does not fail the attempt or arm the failure
                        // watchdog.
                        emitNetworkMismatchOnce(gen)
                    }
                }, WebRtcSessionPolicy.LAN_CONNECT_WATCHDOG_MS, TimeUnit.MILLISECONDS)
            } catch (_: Throwable) { null }
        }
    }

    /**
     * Cancellation does not interrupt a run already in progress; that run re-checks gen and
     * attempt itself.
     */
    private fun cancelLanConnectWatchdog() {
        synchronized(watchdogLock) {
            lanConnectWatchdogTask?.cancel(false)
            lanConnectWatchdogTask = null
        }
    }

    /**
     * Reads the attempt first so the id sent with the report is the one under diagnosis.
     */
    private fun emitNetworkMismatchOnce(gen: Long) {
        val attempt = negotiation ?: return
        if (sessionGen.get() != gen) return
        // Emit at most once per gen.
        if (mismatchEmittedForGen.getAndSet(gen) == gen) return
        // The refresh and diagnosis may take time, so the generation and attempt are checked again
        // before anything is reported.
        val snap = networkGuard.refresh()
        val observedIps = synchronized(observedRemoteHostIps) { observedRemoteHostIps.toList() }
        val diagnosis = HotspotNetworkGuard.diagnoseNetworkMismatch(
            snap,
            observedIps,
            sawRemoteMdnsCandidate,
            localUdpCandidateCount.get()
        )
        // A superseded attempt suppresses the report, but the marker stays set for this
        // generation.
        if (sessionGen.get() != gen || negotiation != attempt) return
        Log.w(
            TAG,
            "Hotspot LAN mismatch: reason=${diagnosis.reason} phoneIp=${diagnosis.phoneWifiIp} carIp=${diagnosis.carHostIp}"
        )
        DiagnosticLogStore.warn("RTC", "network.mismatch=${diagnosis.reason}", mapOf(
            "phoneIp" to (diagnosis.phoneWifiIp ?: "-"),
            "carIp" to (diagnosis.carHostIp ?: "-"),
            "remoteIps" to observedIps.joinToString(","),
            "mdns" to sawRemoteMdnsCandidate))

        // IP fields are included only when present and non-blank; reason and detail always are.
        val payload = JSONObject().apply {
            put("reason", diagnosis.reason)
            if (!diagnosis.phoneWifiIp.isNullOrBlank()) put("phoneWifiIp", diagnosis.phoneWifiIp)
            if (!diagnosis.carHostIp.isNullOrBlank()) put("carHostIp", diagnosis.carHostIp)
            put("detail", diagnosis.detail)
        }
        // The car is told over the edge signaling client, tagged with the attempt's id.
        signaling.sendCommand("network.mismatch", payload, attempt.id)

        // The local listener gets the same diagnosis after the signaling command.
        listener.onNetworkMismatch(diagnosis)
    }

    /**
     * Schedules the data-plane failure watchdog. An already scheduled watchdog that fires no
     * later than the new deadline is kept. When it fires, nothing is reported if the transport
     * is healthy again.
     */
    private fun scheduleFailureWatchdog(
        gen: Long,
        delayMs: Long,
        userMsg: String
    ) {
        // The generation is checked under watchdogLock, so close() and this method cannot
        // interleave their task bookkeeping.
        synchronized(watchdogLock) {
            if (sessionGen.get() != gen) return
            // The deadline is wall-clock and compared only with other deadlines computed the same
            // way.
            val targetMs = System.currentTimeMillis() + delayMs
            val existingTask = failureWatchdogTask
            val existingDeadline = failureWatchdogDeadlineMs

            // 1. Keep whichever deadline expires earlier.
            if (existingTask != null && existingDeadline > 0L && existingDeadline <= targetMs) {
                // Example: an existing deadline at now+3000 ms is kept when a 5000 ms report is
                // requested; a 1000 ms request replaces it.
                return
            }

            // 2. The new deadline is earlier: cancel the old task and schedule this one.
            existingTask?.cancel(false)
            // Recorded before scheduling so the next call compares against this deadline.
            failureWatchdogDeadlineMs = targetMs

            failureWatchdogTask = try {
                watchdogExecutor.schedule(Runnable {
                    // The generation is checked first; the deadline is then cleared so a later
                    // request schedules afresh.
                    if (sessionGen.get() != gen) return@Runnable
                    synchronized(watchdogLock) {
                        failureWatchdogTask = null
                        failureWatchdogDeadlineMs = 0L
                    }
                    // 3. Re-verify that the data plane truly hasn't recovered before reporting.
                    if (isTransportHealthy()) return@Runnable
                    // The listener hears about the failure only after the health re-check has also
                    // failed.
                    Log.w(TAG, "Data plane unrecoverable: $userMsg")
                    listener.onDataPlaneFailed(userMsg)
                }, delayMs, TimeUnit.MILLISECONDS)
            } catch (_: Throwable) {
                // A rejected schedule leaves no deadline behind, so the next request is not
                // blocked by a task that does not exist.
                failureWatchdogDeadlineMs = 0L
                null
            }
        }
    }

    /**
     * Also run on readiness, so a recovered session drops a pending report.
     */
    private fun cancelFailureWatchdog() {
        synchronized(watchdogLock) {
            failureWatchdogTask?.cancel(false)
            failureWatchdogTask = null
            failureWatchdogDeadlineMs = 0L
        }
    }

    /**
     * Writes one line per ICE candidate-pair (local/remote candidate, state, nominated flag,
     * request/response counters) to DiagnosticLogStore. getStats callbacks run on a libwebrtc
     * thread.
     */
    fun captureIceStatsSnapshot(reason: String) {
        // Public and with no generation check: the stats always come from whichever PeerConnection
        // is current when called.
        val pc = peerConnection ?: return
        try {
            pc.getStats { report ->
                if (report == null) return@getStats
                // Null reports or maps are skipped without logging.
                val byId = report.statsMap ?: return@getStats
                val pairRows = mutableListOf<String>()
                for (stat in byId.values) {
                    // Only candidate-pair entries become rows; candidates are looked up through
                    // their ids.
                    if (stat.type != "candidate-pair") continue
                    val m = stat.members
                    // Pair entries name their candidates by id; the ids are resolved against the
                    // same report, and unresolvable ones print as "?".
                    val localCand = m["localCandidateId"]?.let { byId[it.toString()]?.members }
                    val remoteCand = m["remoteCandidateId"]?.let { byId[it.toString()]?.members }
                    val state = m["state"] ?: "?"
                    // nominated counts only when the member is exactly Boolean true.
                    val nominated = m["nominated"] == true
                    val reqSent = m["requestsSent"] ?: 0
                    val respRecv = m["responsesReceived"] ?: 0
                    val reqRecv = m["requestsReceived"] ?: 0
                    val respSent = m["responsesSent"] ?: 0
                    pairRows.add(
                        "${describeCandidate(localCand)} <-> ${describeCandidate(remoteCand)} " +
                            "[$state${if (nominated) "*" else ""} tx=$reqSent/$respRecv rx=$reqRecv/$respSent]"
                    )
                }
                // At most 25 pairs are written.
                DiagnosticLogStore.info("ICE_STATS", "pairs($reason) count=${pairRows.size}",
                    mapOf("pairs" to pairRows.take(25).joinToString(" ; ")))
            }
        } catch (e: Throwable) {
            // A synchronous getStats failure is logged with its message; errors inside the
            // callback are not caught here.
            DiagnosticLogStore.warn("ICE_STATS", "getStats failed($reason)", mapOf("err" to (e.message ?: "-")))
        }
    }

    /**
     * Formats a candidate as "type:proto address:port", falling back from address to ip and using
     * "?" for anything missing.
     */
    private fun describeCandidate(cand: Map<String, Any?>?): String {
        if (cand == null) return "?"
        val type = cand["candidateType"] ?: "?"
        val proto = cand["protocol"] ?: "?"
        val address = cand["address"] ?: cand["ip"] ?: "?"
        val port = cand["port"] ?: "?"
        return "$type:$proto $address:$port"
    }

    /**
     * Reads WebRTC RTCStats after ICE connects to identify the selected candidate pair, then
     * classifies the transport path and passes it to [updateTransportPath], which only accepts
     * LAN paths.
     */
    private fun probeTransportPath(pc: PeerConnection, gen: Long) {
        // The callback checks the generation, so a report arriving after a new session started is
        // ignored.
        try {
            pc.getStats { report ->
                if (sessionGen.get() != gen) return@getStats
                if (report == null) return@getStats
                var selectedPairId: String? = null
                var pairMap: Map<String, Any>? = null
                // Both the transport entry and the pair entries come from this one map.
                val byId = report.statsMap ?: return@getStats

                // 1. Find the selected candidate-pair in a single pass.
                //    Two sources, checked in priority order:
                //    a. transport.selectedCandidatePairId.
                //    b. a succeeded candidate-pair, preferring nominated / selected ones.
                for (stat in byId.values) {
                    // One pass collects both sources; precedence is decided after the loop.
                    when {
                        stat.type == "transport" -> {
                            // If several transports report a non-blank id, the last one seen wins.
                            stat.members["selectedCandidatePairId"]?.toString()?.takeIf { it.isNotBlank() }?.let { selectedPairId = it }
                        }
                        stat.type == "candidate-pair" -> {
                            // Pairs without a state, or not in the succeeded state, are skipped.
                            val state = stat.members["state"]?.toString() ?: continue
                            if (state != "succeeded") continue
                            val nominated = stat.members["nominated"] == true
                            val selected = stat.members["selected"] == true
                            // The first succeeded pair is kept until a nominated or selected one
                            // replaces it. With A (plain), B (nominated), C (plain) in order, B
                            // wins; C cannot displace B.
                            if (nominated || selected || pairMap == null) {
                                pairMap = stat.members
                            }
                        }
                    }
                }

                // Prefer the transport's selected pair; otherwise use the pair found above.
                val authoritativePair = selectedPairId?.let { byId[it]?.members }
                // The transport's explicit selection overrides the heuristic pick when its id
                // resolves.
                if (authoritativePair != null) pairMap = authoritativePair

                // No usable pair leaves the path unchanged.
                val pair = pairMap ?: return@getStats
                val localId = pair["localCandidateId"]?.toString()
                val remoteId = pair["remoteCandidateId"]?.toString()
                val localCand = localId?.let { byId[it]?.members }
                val remoteCand = remoteId?.let { byId[it]?.members }

                val localType = localCand?.get("candidateType")?.toString() ?: "unknown"
                val remoteType = remoteCand?.get("candidateType")?.toString() ?: "unknown"
                // address is preferred, with ip as fallback, and an empty string when neither is
                // present.
                val localIp = localCand?.get("address")?.toString() ?: localCand?.get("ip")?.toString() ?: ""
                val remoteIp = remoteCand?.get("address")?.toString() ?: remoteCand?.get("ip")?.toString() ?: ""
                // The protocol is taken from the local candidate, then the remote one, defaulting
                // to udp.
                val proto = (localCand?.get("protocol") ?: remoteCand?.get("protocol"))?.toString() ?: "udp"

                val path = WebRtcSessionPolicy.classifyTransportPath(localType, remoteType, localIp, remoteIp, proto)
                // An unknown classification never reaches updateTransportPath, which also drops
                // non-LAN paths.
                if (path != "unknown") updateTransportPath(path)
            }
        } catch (_: Throwable) {}
    }

    /**
     * No-op SdpObserver base.
     */
    internal open class SimpleSdpObserver : SdpObserver {
        /**
         * Subclasses override only what they need; callbacks left as no-ops are silently ignored.
         */
        override fun onCreateSuccess(sdp: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) {}
        override fun onSetFailure(error: String?) {}
    }

    /** Sends a signaling payload over nc.control for local attempts; false if not sent. */
    @Throws(JSONException::class)
    internal fun sendLanSignal(attempt: OfferAttempt, signal: JSONObject): Boolean {
        // Non-local attempts always return false, which sends callers to the edge signaling
        // client.
        if (!attempt.local) return false

        // negotiationId is written into the caller's signal object before it is wrapped in the
        // session.lanSignal command.
        return sendControlJson(JSONObject().put(
            "cmd", "session.lanSignal").put("signal", signal.put("negotiationId", attempt.id)))
    }

    /**
     * Called both for candidates trickled after the offer and for candidates flushed from the
     * pre-offer buffer.
     */
    internal fun sendLocalCandidate(candidate: IceCandidate, attempt: OfferAttempt) {
        // Skip candidates whose ufrag does not belong to this attempt's offer.
        val ufragMatch = CANDIDATE_UFRAG.find(candidate.sdp)
        // Candidate lines without a ufrag field yield null and skip the filter.
        val candUfrag = ufragMatch?.groupValues?.get(1)
        // Example: with offer ufrags {"a1"}, a candidate carrying ufrag "b2" is dropped. A
        // candidate without a ufrag, or an attempt with no recorded ufrags, is always sent.
        if (candUfrag != null && attempt.localIceUfrags.isNotEmpty() && !attempt.localIceUfrags.contains(candUfrag)) return

        // Same fields as a standard trickle candidate: the candidate line, sdpMid and
        // sdpMLineIndex.
        val payload = JSONObject()
            .put("type", "candidate")
            .put("candidate", candidate.sdp)
            .put("sdpMid", candidate.sdpMid)
            .put("sdpMLineIndex", candidate.sdpMLineIndex)
        // Each candidate goes through exactly one channel: nc.control for local attempts, the
        // signaling client otherwise or when the control send fails.
        if (!sendLanSignal(attempt, payload)) {
            signaling.sendCandidate(candidate.sdp, candidate.sdpMid, candidate.sdpMLineIndex, attempt.id)
        }
    }

    /**
     * Only the first failure of the current attempt proceeds; later calls or ones for a replaced
     * attempt return at once.
     */
    internal fun failNegotiation(attempt: OfferAttempt, detail: String) {
        synchronized(candidateLock) {
            if (negotiation != attempt || attempt.failed) return
            attempt.failed = true
            // Buffered local candidates are discarded, and onIceCandidate stops sending new ones
            // because failed is now set.
            attempt.localCandidates.clear()
        }
        // The LAN watchdog is cancelled, but the failure watchdog and the PeerConnection are left
        // as they are.
        cancelLanConnectWatchdog()
        Log.w(TAG, detail)
        // The car is notified through signaling with the attempt's id before the local listener
        // hears of it.
        signaling.sendCommand("session.unavailable", JSONObject().put("detail", detail), attempt.id)
        // Runs outside candidateLock, so the listener may call back into this manager.
        listener.onNegotiationFailed(detail)
    }

    /**
     * Generates and sets local SDP Offer definitions.
     */
    private fun createAndSendOffer(pc: PeerConnection, constraints: MediaConstraints, attempt: OfferAttempt) {
        // Observers compare this captured gen with the live counter to detect that they have
        // been superseded by a newer startOffer()/close().
        val gen = sessionGen.get()
        // The description is created here and applied in the nested observer; the offer is sent
        // only after it is applied.
        pc.createOffer(object : SimpleSdpObserver() {
            override fun onCreateSuccess(desc: SessionDescription) {
                // An offer created for a superseded attempt is dropped before it is applied.
                if (sessionGen.get() != gen || negotiation != attempt) return
                // The same description is applied locally; gathering for its credentials starts
                // from here.
                pc.setLocalDescription(WebRtcCastManagerOfferSdpObserver(this@WebRtcCastManager, desc, attempt, gen), desc)
            }

            // A create failure fails the attempt, provided it is still current.
            override fun onCreateFailure(error: String?) {
                Log.w(TAG, "Failed to create Offer: $error")
                failNegotiation(attempt, "手机无法创建连接邀请，请重试")
            }
        }, constraints)
    }

    /**
     * Initialization is process-wide and done once; the factory is built per manager instance.
     */
    private fun ensureFactory() {
        // The flag is not checked under a lock; it only prevents repeated initialization from
        // sequential calls.
        if (!factoryInitialized) {
            // Use HotspotNetworkDetector instead of the default network change detector.
            NetworkMonitor.getInstance().setNetworkChangeDetectorFactory { observer, ctx ->
                HotspotNetworkDetector(observer, ctx)
            }
            // Initialized from the application context, so no Activity is held.
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                    .createInitializationOptions()
            )
            // Set only after initialize returns, so a throw leaves the flag false for a later
            // attempt.
            factoryInitialized = true
        }
        // A factory built once serves every later session of this manager.
        if (factory == null) {
            val options = PeerConnectionFactory.Options().apply {
                // Ignore every adapter type except Wi-Fi (ethernet, cellular, VPN, loopback).
                networkIgnoreMask = 29
            }
            // Built with the adapter-ignore options above, so ICE only sees the adapters the mask
            // leaves enabled.
            factory = PeerConnectionFactory.builder()
                .setOptions(options)
                .createPeerConnectionFactory()
        }
    }

    /**
     * State of one offer/answer negotiation.
     */
    internal class OfferAttempt(val id: String?, var local: Boolean = false) {
        /**
         * Local candidates gathered before the offer was sent; guarded by candidateLock and
         * flushed once by createAndSendOffer.
         */
        val localCandidates = mutableListOf<IceCandidate>()
        var offerSent = false
        var answerReceived = false
        var failed = false
        /**
         * Empty until the offer is applied; an empty set disables the ufrag filter in
         * sendLocalCandidate.
         */
        var localIceUfrags = setOf<String>()
    }

    companion object {
        /**
         * Log tag used by every Log call in this class.
         */
        private const val TAG = "WebRtcCastManager"

        // PeerConnectionFactory.initialize runs once per process.
        @Volatile
        private var factoryInitialized = false

        /**
         * Multiline-anchored, so it matches the ice-ufrag line of every media section and captures
         * the value up to the first whitespace.
         */
        internal val SDP_ICE_UFRAG = Regex("^a=ice-ufrag:([^\\s]+)", RegexOption.MULTILINE)
        /**
         * Captures the value after the "ufrag" key of a candidate line; the key must start the
         * string or follow whitespace.
         */
        private val CANDIDATE_UFRAG = Regex("(?:^|\\s)ufrag\\s+([^\\s]+)")

        /**
         * Sizes every per-slot array and executor; DataChannels.VIDEO must have at least this many
         * labels.
         */
        private const val VIDEO_SLOT_COUNT = 3

        /** Chunk size used when splitting a video access unit for the data channel. */
        private const val VIDEO_CHUNK_SIZE = 4096

        /** bufferedAmount limit for non-priority frames. */
        private const val VIDEO_PFRAME_BUFFERED_LIMIT = 256L * 1024

        /** bufferedAmount limit for priority (IDR) frames. */
        private const val VIDEO_IDR_BUFFERED_LIMIT = 1024L * 1024

        /**
         * IDR pacing: once an IDR exceeds [IDR_PACING_CHUNK_THRESHOLD] chunks, pause for
         * [IDR_PACING_PAUSE_NANOS] after every [IDR_PACING_BURST_CHUNKS] chunks.
         */
        private const val IDR_PACING_BURST_CHUNKS = 5
        /**
         * Pause taken between IDR bursts on the slot's send thread.
         */
        private const val IDR_PACING_PAUSE_NANOS = 500_000L // 0.5 ms
        /**
         * IDRs of this many chunks or fewer are sent without any pause.
         */
        private const val IDR_PACING_CHUNK_THRESHOLD = 6

        /** bufferedAmount above which audio packets are dropped. */
        private const val AUDIO_BUFFERED_LIMIT = 4L * 1024

        /** Per-slot cap on queued video send tasks; further frames are shed. */
        private const val MAX_PENDING_VIDEO_TASKS_PER_SLOT = 8

        /** Minimum spacing between keyframe requests for the same slot. */
        private const val SLOT_IDR_COOLDOWN_MS = 300L

        /** Rate-limits the `Slot N shed frame` WARN to once per 2 seconds per video slot. */
        private const val VIDEO_DROP_LOG_INTERVAL_MS = 2_000L

        /** Grace time after an IDR, passed to the effective buffer limit computation. */
        private const val IDR_DRAIN_GRACE_MS = 350L
    }
}
