/*
 * Decides which step a cast start request must take next, using the service state and any stored
 * pairing, and whether a pending cast request should be shown. resolve checks pairing first, then
 * the signaling connection and its room, then whether the web side is online. It returns the first
 * outcome that blocks the request, or ReadyToRequest if none does.
 */
package org.miritix.service

import org.miritix.signaling.PairedCarInfo

object CastStartRequestPolicy {
    fun resolve(
        state: CastServiceState,
        storedPairing: PairedCarInfo?,
        signalingConnected: Boolean,
        signalingRoomId: String,
    ): StartCastResolution {
        // Live state wins over stored pairing: a state roomId of "  " with a stored " r1 " gives
        // "r1".
        val roomId = state.roomId.trim().ifBlank { storedPairing?.roomId?.trim().orEmpty() }
        // Unpaired unless the state is paired with a room or the stored pairing has one; the final
        // check also rejects a whitespace-only stored room.
        if (!(state.paired && state.roomId.isNotBlank() || storedPairing?.roomId?.isNotBlank() == true) || roomId.isBlank()) {
            return StartCastResolution.Unpaired
        }

        val browserLabel = state.browserLabel.trim()
            .ifBlank { storedPairing?.browserLabel?.trim().orEmpty() }
            .ifBlank { "车机浏览器" }
        // A state epoch of 0 or less counts as unset; a negative stored epoch becomes 0.
        val pairEpoch = if (state.pairEpoch > 0) {
            state.pairEpoch
        } else {
            storedPairing?.pairEpoch?.coerceAtLeast(0) ?: 0
        }

        // Signaling joined to a different room, compared after trimming, also needs a reconnect,
        // so the stored pairing is passed along.
        if (!signalingConnected || signalingRoomId.trim() != roomId) {
            return StartCastResolution.ReconnectRequired(
                roomId = roomId,
                browserLabel = browserLabel,
                pairEpoch = pairEpoch,
                storedPairing = storedPairing,
            )
        }

        if (!state.webOnline) {
            return StartCastResolution.CarOffline(
                roomId = roomId,
                browserLabel = browserLabel,
                pairEpoch = pairEpoch,
            )
        }

        return StartCastResolution.ReadyToRequest(
            roomId = roomId,
            browserLabel = browserLabel,
            pairEpoch = pairEpoch,
        )
    }

    /**
     * True only when paired, the web side is online, no cast is running, a request is pending and
     * no error is recorded.
     */
    fun shouldShowPendingCastRequest(state: CastServiceState): Boolean {
        return state.paired &&
            state.webOnline &&
            !state.casting &&
            state.castRequestPending &&
            state.lastError.isNullOrBlank()
    }
}
