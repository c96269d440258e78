/*
 * Collects Wi-Fi snapshots and always publishes the latest one into the service state. It writes a
 * diagnostics entry only when the connection summary differs from the last logged one. The
 * previous summary lives in a caller-supplied Ref, so it persists across emissions.
 */
package org.miritix.service

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.miritix.network.DiagnosticLogStore
import org.miritix.network.HotspotWifiSnapshot
import kotlin.jvm.internal.Ref

internal class WifiChangeCollector(
    private val previous: Ref.ObjectRef<Map<String, Any?>?>
) : FlowCollector<HotspotWifiSnapshot> {

    override suspend fun emit(value: HotspotWifiSnapshot) {
        val summary = mapOf(
            "connected" to value.wifiConnected,
            "ip" to value.wifiIp,
            "interface" to value.interfaceName,
            "band" to value.wifiBand,
            "vpn" to value.vpnActive,
            "blocked" to value.vpnBlocksWifiBind
        )
        // Only log when the summary changes; RSSI alone is too noisy to trigger a log entry
        if (summary != previous.element) {
            DiagnosticLogStore.info(
                "NET",
                "wifi changed",
                summary + ("rssi" to value.wifiRssiDbm)
            )
            previous.element = summary
        }
        // This runs on every emission, so RSSI-only changes still reach the state.
        MiritixSessionService._state.update { it.copy(wifi = value) }
    }
}
