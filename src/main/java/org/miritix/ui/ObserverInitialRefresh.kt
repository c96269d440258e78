/*
 * Loads the first values for activation, hotspot Wi-Fi, notification access and the saved pairing
 * into Compose state holders, then hands everything to the silent-resume recovery step. The two
 * probes run one after the other on the IO dispatcher. Every state holder is written before
 * recovery starts, so recovery can read the new values as well as the snapshot it is given
 * directly.
 */
package org.miritix.ui

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.miritix.network.HotspotNetworkGuard
import org.miritix.network.HotspotWifiSnapshot
import org.miritix.privilege.ActivationSnapshot
import org.miritix.privilege.PrivilegeManager
import org.miritix.service.CastNotificationListenerService
import org.miritix.service.CastServiceState
import org.miritix.signaling.PairedCarInfo
import org.miritix.signaling.PairingStore

internal suspend fun observerInitialRefresh(
    context: Context,
    pairingStore: PairingStore,
    privilege: PrivilegeManager,
    networkGuard: HotspotNetworkGuard,
    activation: MutableState<ActivationSnapshot>,
    localWifi: MutableState<HotspotWifiSnapshot>,
    notifGranted: MutableState<Boolean>,
    persistedPairing: MutableState<PairedCarInfo?>,
    scope: kotlinx.coroutines.CoroutineScope,
    lastSilentResumeMs: MutableLongState,
    serviceState: State<CastServiceState>,
    wirelessBusy: MutableState<Boolean>,
    wirelessTip: MutableState<String>,
    statusTip: MutableState<String>,
) {
    // Both probes complete before any state is written, so the activation and Wi-Fi values are
    // assigned together rather than one probe's delay apart.
    val snapshot = withContext(Dispatchers.IO) { activationSnapshot(privilege) }
    val wifi = withContext(Dispatchers.IO) { wifiSnapshot(networkGuard) }
    activation.value = snapshot
    localWifi.value = wifi
    notifGranted.value = CastNotificationListenerService.isNotificationAccessGranted(context)
    persistedPairing.value = pairingStore.loadPairing()
    // The snapshot written to activation is also passed as the last argument, so recovery works
    // from this exact probe result instead of reading it back from state.
    runSilentResumeRecoveryIfNeeded(
        scope,
        lastSilentResumeMs,
        serviceState,
        wirelessBusy,
        wirelessTip,
        privilege,
        statusTip,
        context,
        pairingStore,
        networkGuard,
        activation,
        localWifi,
        notifGranted,
        persistedPairing,
        snapshot,
    )
}
