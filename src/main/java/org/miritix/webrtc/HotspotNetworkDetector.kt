/*
 * Reports only physical Wi-Fi networks, such as a hotspot link, to WebRTC's network monitor.
 * Construction registers a callback that turns link-property changes and losses into connect and
 * disconnect events for the observer. getActiveNetworkList polls every network on demand with the
 * same filter. Both paths build each entry with networkInfo, which leaves out the network handle
 * when a socket cannot be bound to that network. destroy must be called to unregister the
 * callback, and any event that arrives after it is dropped.
 */
package org.miritix.webrtc

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import java.net.DatagramSocket
import org.miritix.network.DiagnosticLogStore
import org.miritix.network.hotspotWifiRequest
import org.miritix.network.isPhysicalWifi
import org.webrtc.NetworkChangeDetector

internal class HotspotNetworkDetector(
    private val observer: NetworkChangeDetector.Observer,
    context: Context,
) : NetworkChangeDetector {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * The system callback thread reads this flag while destroy writes it from the caller's thread,
     * so it is volatile to make the change visible at once.
     */
    @Volatile
    private var destroyed = false
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            if (destroyed) return
            val info = networkInfo(network, linkProperties)
            // A network with no interface name or no addresses is reported as a disconnect rather
            // than a connect, so the observer stops using it.
            if (info != null) {
                observer.onNetworkConnect(info)
            } else {
                observer.onNetworkDisconnect(network.networkHandle)
            }
        }

        override fun onLost(network: Network) {
            if (destroyed) return
            observer.onNetworkDisconnect(network.networkHandle)
        }
    }
    /**
     * This runs during construction and needs callback to be initialized first, which is why
     * callback is declared above it. If registration throws, polling still works and destroy skips
     * unregistering.
     */
    private val callbackRegistered = try {
        connectivityManager.registerNetworkCallback(hotspotWifiRequest(), callback)
        true
    } catch (error: RuntimeException) {
        Log.w("HotspotNetworkDetector", "Could not observe hotspot Wi-Fi", error)
        false
    }

    override fun supportNetworkCallback(): Boolean = true

    override fun getActiveNetworkList(): List<NetworkChangeDetector.NetworkInformation> =
        connectivityManager.allNetworks.mapNotNull { network ->
            if (connectivityManager.getNetworkCapabilities(network)?.isPhysicalWifi() != true) return@mapNotNull null
            val linkProperties = connectivityManager.getLinkProperties(network) ?: return@mapNotNull null
            networkInfo(network, linkProperties)
        }

    /**
     * The type is worked out only from the polled list: an empty list gives NONE and anything else
     * gives WIFI.
     */
    override fun getCurrentConnectionType(): NetworkChangeDetector.ConnectionType =
        if (getActiveNetworkList().isEmpty()) {
            NetworkChangeDetector.ConnectionType.CONNECTION_NONE
        } else {
            NetworkChangeDetector.ConnectionType.CONNECTION_WIFI
        }

    override fun destroy() {
        destroyed = true
        if (callbackRegistered) connectivityManager.unregisterNetworkCallback(callback)
    }

    private fun networkInfo(
        network: Network,
        properties: LinkProperties,
    ): NetworkChangeDetector.NetworkInformation? {
        val interfaceName = properties.interfaceName ?: return null
        // Each address is passed to WebRTC as its raw bytes, which is 4 bytes for IPv4 and 16 for
        // IPv6.
        val ipAddresses = properties.linkAddresses
            .map { address -> NetworkChangeDetector.IPAddress(address.address.address) }
            .toTypedArray()
        if (ipAddresses.isEmpty()) return null
        val canBind = canBindSocketToNetwork(network)
        // 无法 bindSocket 时跳过 handle 绑定，让 WebRTC 退回系统默认路由；
        // 若同时存在 VPN（allowBypass=false 会拒绝对 wlan0 的 bindSocket），记录日志以便区分故障原因。
        if (!canBind && hasActiveVpn()) {
            DiagnosticLogStore.warn("NET", "VPN blocks wlan0 bindSocket (allowBypass=false); falling back to system routing", mapOf("iface" to interfaceName))
        }
        // The underlying type stays UNKNOWN. A handle of -1 stands for the unbindable case, so
        // WebRTC does not bind to this network.
        return NetworkChangeDetector.NetworkInformation(
            interfaceName,
            NetworkChangeDetector.ConnectionType.CONNECTION_WIFI,
            NetworkChangeDetector.ConnectionType.CONNECTION_UNKNOWN,
            if (canBind) network.networkHandle else -1L,
            ipAddresses,
        )
    }

    /**
     * Any VPN-transport network counts here. If the lookup throws, the result is false, so the
     * diagnostic is simply not logged.
     */
    private fun hasActiveVpn(): Boolean = runCatching {
        connectivityManager.allNetworks.any { net ->
            connectivityManager.getNetworkCapabilities(net)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
    }.getOrDefault(false)

    /**
     * Opens a throwaway UDP socket, tries to bind it to the network and closes it. Any exception
     * means binding is not possible.
     */
    private fun canBindSocketToNetwork(network: Network): Boolean =
        runCatching { DatagramSocket().use(network::bindSocket) }.isSuccess
}
