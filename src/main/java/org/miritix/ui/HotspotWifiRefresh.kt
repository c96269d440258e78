/*
 * Refreshes the hotspot Wi-Fi snapshot on the IO dispatcher and returns it, leaving the caller to
 * store the result.
 */
package org.miritix.ui

import kotlinx.coroutines.withContext
import org.miritix.network.HotspotNetworkGuard
import org.miritix.network.HotspotWifiSnapshot

internal suspend fun wifiSnapshot(networkGuard: HotspotNetworkGuard): HotspotWifiSnapshot =
    withContext(kotlinx.coroutines.Dispatchers.IO) { networkGuard.refresh() }
