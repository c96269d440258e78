/*
 * Stand-ins for org.webrtc.NetworkMonitor and the network-change detector types of the Android
 * WebRTC AAR. webrtc-java watches the adapters itself and has no hook for a detector, so
 * NetworkMonitor only keeps the factory the app sets. Only the members the app uses are here.
 */
package org.webrtc

import android.content.Context

class NetworkMonitor private constructor() {
    @Volatile private var networkChangeDetectorFactory: NetworkChangeDetectorFactory? = null

    fun setNetworkChangeDetectorFactory(factory: NetworkChangeDetectorFactory) {
        networkChangeDetectorFactory = factory
    }

    companion object {
        private val instance = NetworkMonitor()

        @JvmStatic
        fun getInstance(): NetworkMonitor = instance
    }
}

fun interface NetworkChangeDetectorFactory {
    fun create(observer: NetworkChangeDetector.Observer, context: Context): NetworkChangeDetector
}

interface NetworkChangeDetector {
    enum class ConnectionType { CONNECTION_UNKNOWN, CONNECTION_WIFI, CONNECTION_NONE }

    class IPAddress(@JvmField val address: ByteArray)

    class NetworkInformation(
        @JvmField val name: String,
        @JvmField val type: ConnectionType,
        @JvmField val underlyingTypeForVpn: ConnectionType,
        @JvmField val handle: Long,
        @JvmField val ipAddresses: Array<IPAddress>,
    )

    abstract class Observer {
        abstract fun onNetworkConnect(networkInfo: NetworkInformation)
        abstract fun onNetworkDisconnect(networkHandle: Long)
    }

    fun getCurrentConnectionType(): ConnectionType
    fun supportNetworkCallback(): Boolean
    fun getActiveNetworkList(): List<NetworkInformation>
    fun destroy()
}
