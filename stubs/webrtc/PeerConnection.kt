/*
 * Stand-in for org.webrtc.PeerConnection of the Android WebRTC AAR: hands each call on to
 * webrtc-java's RTCPeerConnection and turns its callbacks, descriptions, candidates and stats back
 * into the Android types. Only the members the app calls are here.
 */
package org.webrtc

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelInit
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceConnectionState
import dev.onvoid.webrtc.RTCIceGatheringState
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.RTCSignalingState
import dev.onvoid.webrtc.SetSessionDescriptionObserver

class PeerConnection internal constructor(private val pc: RTCPeerConnection) {

    enum class SdpSemantics { UNIFIED_PLAN }
    enum class BundlePolicy { BALANCED, MAXBUNDLE }
    enum class RtcpMuxPolicy { REQUIRE }
    enum class IceTransportsType { ALL }
    enum class TcpCandidatePolicy { ENABLED, DISABLED }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    /** Defaults as in the Android API; the list of ICE servers is not handed on (see the factory). */
    class RTCConfiguration(@Suppress("UNUSED_PARAMETER") iceServers: List<*>) {
        @JvmField var sdpSemantics = SdpSemantics.UNIFIED_PLAN
        @JvmField var bundlePolicy = BundlePolicy.BALANCED
        @JvmField var rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE
        @JvmField var iceTransportsType = IceTransportsType.ALL
        @JvmField var tcpCandidatePolicy = TcpCandidatePolicy.ENABLED
        @JvmField var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
        @JvmField var iceCandidatePoolSize = 0
    }

    /** The callbacks the app implements; media ones never fire (data channels only). */
    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(channel: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?)
        fun onConnectionChange(newState: PeerConnectionState?)
    }

    private var closed = false

    /**
     * A closed connection gives no channel (on Android the app's next call on it then throws).
     * webrtc-java reports that error with a string_view formatted as a C string, which crashes the
     * JVM, so a closed connection refuses here and close waits for a channel being created.
     */
    @Synchronized
    fun createDataChannel(label: String, init: DataChannel.Init): DataChannel {
        check(!closed) { "PeerConnection is closed" }
        return DataChannel(pc.createDataChannel(label, RTCDataChannelInit().apply {
            ordered = init.ordered
            maxRetransmits = init.maxRetransmits
            maxPacketLifeTime = init.maxRetransmitTimeMs
        }))
    }

    /** The one constraint the app sets, IceRestart, becomes the offer option of that name. */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        val options = RTCOfferOptions().apply {
            iceRestart = constraints.mandatory.any { it.key == "IceRestart" && it.value == "true" }
        }
        pc.createOffer(options, object : CreateSessionDescriptionObserver {
            override fun onSuccess(description: RTCSessionDescription) =
                observer.onCreateSuccess(SessionDescription(SessionDescription.Type.valueOf(description.sdpType.name), description.sdp))

            override fun onFailure(error: String?) = observer.onCreateFailure(error)
        })
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) =
        pc.setLocalDescription(sdp.toRtc(), setObserver(observer))

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) =
        pc.setRemoteDescription(sdp.toRtc(), setObserver(observer))

    /** webrtc-java reports a refused candidate by throwing; the Android API returns false. */
    fun addIceCandidate(candidate: IceCandidate): Boolean =
        runCatching { pc.addIceCandidate(RTCIceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp)) }.isSuccess

    fun signalingState(): SignalingState =
        SignalingState.valueOf(pc.signalingState.name.replace("PR_ANSWER", "PRANSWER"))

    /** Stats types are webrtc-java's enum names in the standard spelling ("candidate-pair"). */
    fun getStats(callback: RTCStatsCollectorCallback) = pc.getStats { report ->
        callback.onStatsDelivered(RTCStatsReport(report.stats.mapValues { (_, stats) ->
            RTCStats(stats.type.name.lowercase().replace('_', '-'), stats.attributes)
        }))
    }

    fun close() {
        synchronized(this) { closed = true }
        pc.close()
    }

    private fun SessionDescription.toRtc() = RTCSessionDescription(RTCSdpType.valueOf(type.name), description)

    private fun setObserver(observer: SdpObserver) = object : SetSessionDescriptionObserver {
        override fun onSuccess() = observer.onSetSuccess()
        override fun onFailure(error: String?) = observer.onSetFailure(error)
    }

    internal companion object {
        fun observerFor(observer: Observer) = object : PeerConnectionObserver {
            override fun onSignalingChange(state: RTCSignalingState) =
                observer.onSignalingChange(SignalingState.valueOf(state.name.replace("PR_ANSWER", "PRANSWER")))

            override fun onIceConnectionChange(state: RTCIceConnectionState) =
                observer.onIceConnectionChange(IceConnectionState.valueOf(state.name))

            override fun onIceConnectionReceivingChange(receiving: Boolean) = observer.onIceConnectionReceivingChange(receiving)

            override fun onIceGatheringChange(state: RTCIceGatheringState) =
                observer.onIceGatheringChange(IceGatheringState.valueOf(state.name))

            override fun onIceCandidate(candidate: RTCIceCandidate) = observer.onIceCandidate(candidate.toAndroid())

            override fun onIceCandidatesRemoved(candidates: Array<out RTCIceCandidate>) =
                observer.onIceCandidatesRemoved(candidates.map { it.toAndroid() }.toTypedArray())

            override fun onDataChannel(channel: RTCDataChannel) = observer.onDataChannel(DataChannel(channel))

            override fun onRenegotiationNeeded() = observer.onRenegotiationNeeded()

            override fun onConnectionChange(state: RTCPeerConnectionState) =
                observer.onConnectionChange(PeerConnectionState.valueOf(state.name))
        }

        private fun RTCIceCandidate.toAndroid() = IceCandidate(sdpMid, sdpMLineIndex, sdp)
    }
}
