/*
 * Reloads every screen state holder, and the silent reactivation step that runs on resume. The
 * activation and Wi-Fi probes run side by side; recovery reactivates the
 * daemon through silentResumeRecovery at most once per interval.
 */
package org.miritix.ui

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.miritix.network.DiagnosticLogStore
import org.miritix.network.HotspotNetworkGuard
import org.miritix.network.HotspotWifiSnapshot
import org.miritix.privilege.ActivationSnapshot
import org.miritix.privilege.PrivilegeManager
import org.miritix.service.CastNotificationListenerService
import org.miritix.service.CastServiceState
import org.miritix.signaling.PairedCarInfo
import org.miritix.signaling.PairingStore

/** 静默恢复的最短间隔：频繁切回前台时不会反复走无线调试。 */
internal const val SILENT_RESUME_INTERVAL_MS = 60_000L

internal suspend fun refreshAllState(
    scope: CoroutineScope,
    context: Context,
    pairingStore: PairingStore,
    privilege: PrivilegeManager,
    networkGuard: HotspotNetworkGuard,
    activation: MutableState<ActivationSnapshot>,
    localWifi: MutableState<HotspotWifiSnapshot>,
    notifGranted: MutableState<Boolean>,
    persistedPairing: MutableState<PairedCarInfo?>,
) {
    // The probes run in a child scope, so a probe that throws reaches the caller instead of
    // cancelling the screen's scope.
    val (snapshot, wifi) = coroutineScope {
        val a = async { activationSnapshot(privilege) }
        val w = async { wifiSnapshot(networkGuard) }
        a.await() to w.await()
    }
    activation.value = snapshot
    localWifi.value = wifi
    notifGranted.value = CastNotificationListenerService.isNotificationAccessGranted(context)
    persistedPairing.value = pairingStore.loadPairing()
}

internal suspend fun runSilentResumeRecoveryIfNeeded(
    scope: CoroutineScope,
    lastSilentResumeMs: MutableLongState,
    serviceState: State<CastServiceState>,
    wirelessBusy: MutableState<Boolean>,
    wirelessTip: MutableState<String>,
    privilege: PrivilegeManager,
    statusTip: MutableState<String>,
    context: Context,
    pairingStore: PairingStore,
    networkGuard: HotspotNetworkGuard,
    activation: MutableState<ActivationSnapshot>,
    localWifi: MutableState<HotspotWifiSnapshot>,
    notifGranted: MutableState<Boolean>,
    persistedPairing: MutableState<PairedCarInfo?>,
    snapshot: ActivationSnapshot,
) {
    // Only a phone that completed wireless pairing before can be reactivated without the user:
    // after a reboot the daemon is gone (status below 3), after an update it is stale.
    val needsRecovery = snapshot.wirelessPaired && (snapshot.activeStatus < 3 || snapshot.daemonNeedsRestart)
    if (!needsRecovery || wirelessBusy.value || serviceState.value.casting) return
    val now = SystemClock.elapsedRealtime()
    val last = lastSilentResumeMs.longValue
    if (last > 0L && now - last < SILENT_RESUME_INTERVAL_MS) return
    lastSilentResumeMs.longValue = now
    wirelessBusy.value = true
    val (ok, msg) = try {
        withContext(Dispatchers.IO) { silentResumeRecovery(privilege) }
    } finally {
        wirelessBusy.value = false
    }
    DiagnosticLogStore.info("ACTIVATION", "silent resume", mapOf("ok" to ok, "msg" to msg))
    wirelessTip.value = if (ok) "✓ $msg" else msg
    if (ok) statusTip.value = "已自动恢复激活"
    refreshAllState(scope, context, pairingStore, privilege, networkGuard, activation, localWifi, notifGranted, persistedPairing)
}
