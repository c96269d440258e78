/*
 * Every SignalingListener callback is a no-op, so connection, peer presence, signal and command
 * events given to this single shared object are dropped.
 */
package org.miritix.ui

import org.miritix.signaling.SignalingListener
import org.json.JSONObject

/**
 * No-op [SignalingListener].
 */
internal object NoopSignalingListener : SignalingListener {
    override fun onSignalingConnected(roomId: String) = Unit
    override fun onSignalingDisconnected(reason: String) = Unit
    override fun onPeerOnline(role: String, name: String) = Unit
    override fun onPeerOffline(role: String, name: String) = Unit
    override fun onSignalMessage(signalType: String, msg: JSONObject) = Unit
    /**
     * A null payload or negotiationId is accepted and likewise ignored.
     */
    override fun onCommandMessage(cmdType: String, payload: JSONObject?, negotiationId: String?) = Unit
}
