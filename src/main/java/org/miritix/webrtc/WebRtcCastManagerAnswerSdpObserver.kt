/*
 * Runs once the remote answer has been applied. If the attempt is still current, it marks the
 * remote description as set and drains the buffered remote candidates under candidateLock. It then
 * adds those candidates to the peer connection outside the lock and asks the manager to check
 * whether the channels are ready.
 */
package org.miritix.webrtc

import android.util.Log
import org.miritix.network.DiagnosticLogStore
import org.webrtc.PeerConnection

internal class WebRtcCastManagerAnswerSdpObserver(
    private val manager: WebRtcCastManager,
    private val pc: PeerConnection,
    private val gen: Long,
    private val attempt: WebRtcCastManager.OfferAttempt,
) : WebRtcCastManager.SimpleSdpObserver() {
    override fun onSetSuccess() {
        val pending = synchronized(manager.candidateLock) {
            // A stale attempt leaves remoteDescriptionSet and the pending buffer untouched.
            if (manager.sessionGen.get() != gen || manager.negotiation !== attempt || attempt.failed) return
            manager.remoteDescriptionSet = true
            // The list is copied before clearing, so the candidates survive to be added after the
            // lock is released.
            val list = manager.pendingRemoteCandidates.toList()
            manager.pendingRemoteCandidates.clear()
            list
        }
        DiagnosticLogStore.info("RTC", "remoteAnswer applied", mapOf("flushRemoteCands" to pending.size))
        pending.forEach { pc.addIceCandidate(it) }
        manager.checkChannelsReady()
    }

    override fun onSetFailure(err: String?) {
        Log.w("WebRtcCastManager", "Failed to apply Answer: $err")
        DiagnosticLogStore.error("RTC", "setRemoteDescription failed", mapOf("err" to (err ?: "-")))
        manager.failNegotiation(attempt, "手机无法应用网页的连接应答，请重试")
    }
}
