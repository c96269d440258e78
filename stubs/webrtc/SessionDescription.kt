/*
 * Stand-ins for the small value and callback types of the Android WebRTC AAR (org.webrtc) that the
 * app uses with PeerConnection: SessionDescription, SdpObserver, IceCandidate, MediaConstraints and
 * the stats report. Only the members the app calls are here.
 */
package org.webrtc

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class IceCandidate(@JvmField val sdpMid: String?, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class MediaConstraints {
    @JvmField val mandatory: MutableList<KeyValuePair> = ArrayList()

    class KeyValuePair(val key: String, val value: String)
}

/** Stats keyed by id; each carries its standard type name ("candidate-pair") and its members. */
class RTCStatsReport(val statsMap: Map<String, RTCStats>)

class RTCStats(val type: String, val members: Map<String, Any>)

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}

/** Types of PeerConnection.Observer's media callbacks, which never fire: the cast has no media tracks. */
class MediaStream private constructor()

class RtpReceiver private constructor()
