/*
 * Runs once the local offer has been applied. It filters the offer's candidates against the
 * network guard's snapshot. If the attempt is still current, it sends the offer over LAN signaling
 * or the signaling server and then forwards any local candidates that were buffered. A failed send
 * or a failed apply ends the negotiation.
 */
package org.miritix.webrtc

import android.util.Log
import org.json.JSONObject
import org.webrtc.SessionDescription

internal class WebRtcCastManagerOfferSdpObserver(
    private val manager: WebRtcCastManager,
    private val sdp: SessionDescription,
    private val attempt: WebRtcCastManager.OfferAttempt,
    private val gen: Long,
) : WebRtcCastManager.SimpleSdpObserver() {
    override fun onSetSuccess() {
        val snapshot = manager.networkGuard.snapshot.value
        // Filtering happens before the lock is taken. The same filtered SDP is used for the ufrags
        // and the message.
        val guardedSdp = WebRtcSessionPolicy.filterSdpCandidates(sdp.description) { candidate ->
            snapshot.allowsCandidate(candidate, true)
        }
        val sent = synchronized(manager.candidateLock) {
            // A stale attempt, from an old generation, a replaced negotiation or one that already
            // failed, is dropped silently without calling failNegotiation.
            if (manager.sessionGen.get() != gen || manager.negotiation !== attempt || attempt.failed) return
            attempt.localIceUfrags = WebRtcCastManager.SDP_ICE_UFRAG.findAll(guardedSdp).map { it.groupValues[1] }.toSet()
            val message = JSONObject().put("type", "offer").put("sdp", guardedSdp)
            // The signaling server is tried only when the LAN send returns false.
            val sent = manager.sendLanSignal(attempt, message) || manager.signaling.sendOffer(guardedSdp, attempt.id)
            if (sent) {
                attempt.offerSent = true
                for (candidate in attempt.localCandidates) {
                    manager.sendLocalCandidate(candidate, attempt)
                }
                attempt.localCandidates.clear()
            }
            sent
        }
        // Called after the lock is released.
        if (!sent) {
            manager.failNegotiation(attempt, "手机连接邀请发送失败，请等待信令重连后重试")
        }
    }

    override fun onSetFailure(err: String?) {
        Log.w("WebRtcCastManager", "Failed to apply local Offer: $err")
        manager.failNegotiation(attempt, "手机无法设置本地连接邀请，请重试")
    }
}
