/*
 * Sealed set of outcomes for a start-cast request; every outcome except Unpaired carries a room
 * id, browser label and pair epoch.
 */
package org.miritix.service

import org.miritix.signaling.PairedCarInfo

sealed interface StartCastResolution {
    data object Unpaired : StartCastResolution

    data class CarOffline(
        val roomId: String,
        val browserLabel: String,
        val pairEpoch: Int,
    ) : StartCastResolution

    data class ReconnectRequired(
        val roomId: String,
        val browserLabel: String,
        val pairEpoch: Int,
        val storedPairing: PairedCarInfo?,
    ) : StartCastResolution

    data class ReadyToRequest(
        val roomId: String,
        val browserLabel: String,
        val pairEpoch: Int,
    ) : StartCastResolution
}
