/*
 * The network request behind the hotspot hold and the hotspot detector, and the test for a
 * physical Wi-Fi network. The request asks for TRANSPORT_WIFI without NET_CAPABILITY_INTERNET, so a
 * car hotspot that has no internet still matches and the process is not bound to it.
 */
package org.miritix.network

import android.net.NetworkCapabilities
import android.net.NetworkRequest

fun hotspotWifiRequest(): NetworkRequest = NetworkRequest.Builder()
    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    .build()

/** Wi-Fi transport that is not a VPN riding on it. */
fun NetworkCapabilities.isPhysicalWifi(): Boolean =
    hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !hasTransport(NetworkCapabilities.TRANSPORT_VPN)
