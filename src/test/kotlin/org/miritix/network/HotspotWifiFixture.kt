package org.miritix.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import java.net.InetAddress
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * Gives Robolectric's ConnectivityManager the car's hotspot as the only network: Wi-Fi on wlan0
 * with 192.168.43.10/24, the address the test network namespace gives wlan0.
 */
fun addHotspotWifi(context: Context) {
    val cm = shadowOf(context.getSystemService(ConnectivityManager::class.java))
    // Clearing first leaves exactly one network, which MiritixSessionCastTest reads with
    // allNetworks.single().
    cm.clearAllNetworks()
    val wifi = ShadowNetwork.newInstance(100)
    cm.addNetwork(wifi, ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    // The Wi-Fi transport is set on the capabilities as well as in the legacy TYPE_WIFI info, so
    // lookups of either kind see Wi-Fi.
    cm.setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    })
    cm.setLinkProperties(wifi, LinkProperties().apply {
        interfaceName = "wlan0"
        // MiritixSessionCastTest checks that the real wlan0 carries this same address before its
        // tests run.
        addLinkAddress(LinkAddress(InetAddress.getByName("192.168.43.10"), 24))
    })
}
