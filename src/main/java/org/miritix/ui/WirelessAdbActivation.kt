/*
 * Runs wireless ADB activation on the IO dispatcher, shows its outcome in the wireless tip and
 * then refreshes all screen state. wirelessBusy is cleared as soon as activation returns, whatever
 * its result.
 */
package org.miritix.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.miritix.network.HotspotNetworkGuard
import org.miritix.network.HotspotWifiSnapshot
import org.miritix.privilege.ActivationSnapshot
import org.miritix.privilege.PrivilegeManager
import org.miritix.signaling.PairedCarInfo
import org.miritix.signaling.PairingStore

internal suspend fun wirelessAdbActivation(
    privilege: PrivilegeManager,
    wirelessBusy: MutableState<Boolean>,
    wirelessTip: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    pairingStore: PairingStore,
    networkGuard: HotspotNetworkGuard,
    activation: MutableState<ActivationSnapshot>,
    localWifi: MutableState<HotspotWifiSnapshot>,
    notifGranted: MutableState<Boolean>,
    persistedPairing: MutableState<PairedCarInfo?>,
) {
    // activateViaWirelessAdb yields a success flag and a message, and both feed the tip.
    val (ok, msg) =
        withContext(Dispatchers.IO) {
            privilege.activateViaWirelessAdb()
        }
    wirelessBusy.value = false
    // A success gets a check prefix, so a message "connected" becomes "✓ connected", while a
    // failure message is shown unchanged.
    wirelessTip.value = if (ok) "✓ $msg" else msg
    // The refresh runs after the tip is set, so the screen reloads activation, Wi-Fi, notification
    // and pairing state after the attempt.
    refreshAllState(
        scope,
        context,
        pairingStore,
        privilege,
        networkGuard,
        activation,
        localWifi,
        notifGranted,
        persistedPairing,
    )
}
