/*
 * Holds an immutable snapshot of the cast service: pairing, signaling, WebRTC, casting and
 * diagnostic fields, all defaulting to an idle, unpaired state. CastStartRequestPolicy reads this
 * snapshot to decide how a cast can start.
 */
package org.miritix.service

import org.miritix.network.HotspotWifiSnapshot
import org.miritix.network.NetworkMismatchDiagnosis
import org.miritix.privilege.ActivationSnapshot

/**
 * When a start request is resolved, roomId, browserLabel and a positive pairEpoch take precedence
 * over stored pairing data. A blank value or an epoch of 0 counts as unset.
 */
data class CastServiceState(
    val running: Boolean = false,
    val paired: Boolean = false,
    val roomId: String = "",
    val browserLabel: String = "",
    val pairEpoch: Int = 0,
    val webOnline: Boolean = false,
    val casting: Boolean = false,
    val castPaused: Boolean = false,
    val backgroundStandby: Boolean = false,
    val pendingRemoteCast: Boolean = false,
    val castRequestPending: Boolean = false,
    val notificationAccessGranted: Boolean = false,
    val signalingStatus: String = "未连接",
    val webrtcState: String = "IDLE",
    val transportPath: String = "unknown",
    val audioToCar: Boolean = false,
    val activation: ActivationSnapshot? = null,
    val wifi: HotspotWifiSnapshot = HotspotWifiSnapshot(),
    val thermalStatus: Int = 0,
    val liveMetrics: CastLiveMetrics = CastLiveMetrics(),
    val networkMismatch: NetworkMismatchDiagnosis? = null,
    val lastError: String? = null,
)
