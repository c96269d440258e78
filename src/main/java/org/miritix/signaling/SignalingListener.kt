/*
 * Callback interface for signaling events: connection changes, peer presence, host conflicts,
 * session and pairing pushes, errors, commands and raw signal messages. Implementers must handle
 * connect, disconnect, peer online and offline, commands and signal messages; every other callback
 * defaults to doing nothing. onSignalMessage is declared to throw IOException.
 */
package org.miritix.signaling

import java.io.IOException
import org.json.JSONObject

interface SignalingListener {
    fun onSignalingConnected(roomId: String)

    fun onSignalingDisconnected(reason: String)

    fun onPeerOnline(role: String, name: String)

    fun onPeerOffline(role: String, name: String)

    fun onHostOccupied(activeName: String) {}

    /** Host session superseded. */
    fun onHostSuperseded(reason: String) {}

    /** WS [session_joined] — optional pairing snapshot from server. */
    fun onSessionJoined(roomId: String, peerId: String, webOnline: Boolean, pairing: JSONObject?) {}

    /** WS [error]. */
    fun onSignalingError(code: String, message: String) {}

    /** WS [pairing] state push — bound browser / epoch. */
    fun onPairingState(pairing: JSONObject) {}

    fun onPairingUnpaired(pairEpoch: Int, reason: String, by: String) {}

    fun onCommandMessage(cmdType: String, payload: JSONObject?, negotiationId: String?)

    @Throws(IOException::class)
    fun onSignalMessage(signalType: String, msg: JSONObject)
}
