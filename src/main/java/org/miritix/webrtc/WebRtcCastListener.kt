/*
 * Callbacks through which the cast manager reports connection state, failures, path changes,
 * network mismatches, key-frame requests and control messages.
 */
package org.miritix.webrtc

import java.io.IOException
import org.miritix.network.NetworkMismatchDiagnosis
import org.json.JSONObject

interface WebRtcCastListener {
    fun onConnectionState(state: String)
    fun onDataPlaneFailed(reason: String)
    fun onNegotiationFailed(reason: String)
    fun onTransportPathChanged(path: String)
    fun onNetworkMismatch(diagnosis: NetworkMismatchDiagnosis)
    fun onRequestKeyFrame(slotIndex: Int)
    @Throws(IOException::class)
    fun onControlMessage(json: JSONObject)
}
