/*
 * Probes the phone's physical Wi-Fi link and publishes a snapshot of its addresses, prefix, radio
 * metrics and VPN situation, then turns such a snapshot plus remote ICE hints into a mismatch
 * diagnosis. probeWifiStatus scans ConnectivityManager networks first and, when none yields link
 * addresses, falls back to enumerating NetworkInterface entries with radio metrics taken from
 * WifiManager. refresh stores each probe in a StateFlow. acquireWifiHold registers a network
 * request whose callbacks call refresh on every change, and releaseWifiHold unregisters it.
 * holdLock serializes only the hold state, while diagnoseNetworkMismatch is pure and tests its
 * causes in a fixed order.
 */
package org.miritix.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.miritix.webrtc.WebRtcSessionPolicy

/**
 * Tracks the phone's **Wi-Fi** connection to the hotspot.
 *
 * The hold requests TRANSPORT_WIFI *without* NET_CAPABILITY_INTERNET, so no
 * process binding takes place and the process default network stays as-is.
 * The current state is published through [snapshot].
 */
class HotspotNetworkGuard(context: Context) {
    private val appContext = context.applicationContext
    private val connectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * Callback registered with [ConnectivityManager.requestNetwork]; kept so it
     * can be unregistered on release.
     */
    private var activeCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Guards activeCallback so concurrent acquire and release calls register at most one callback
     * and unregister it only once.
     */
    private val holdLock = Any()

    /**
     * The constructor probes synchronously, so the flow always starts with a real value. This must
     * stay below the manager fields, since initializers run in declaration order and the probe
     * reads them.
     */
    private val _snapshot = MutableStateFlow(probeWifiStatus())
    val snapshot: StateFlow<HotspotWifiSnapshot> = _snapshot

    /**
     * Probes on the calling thread, which includes the network callback thread. StateFlow ignores
     * a value equal to the current one, so collectors only see changes.
     */
    fun refresh(): HotspotWifiSnapshot {
        val next = probeWifiStatus()
        _snapshot.value = next
        return next
    }

    fun probeWifiStatus(): HotspotWifiSnapshot {
        val fromCm = findWifiNetworkFromConnectivityManager()
        // A ConnectivityManager result that has links wins outright. A linkless one still supplies
        // interfaceName, which narrows the interface scan below.
        if (fromCm != null && fromCm.links.isNotEmpty()) return fromCm
        // CM 没有给出链路地址时，回退到 NetworkInterface 枚举，射频指标取自 WifiManager。
        val fromInterfaces = findWifiFromNetworkInterfaces(fromCm?.interfaceName)
        if (fromInterfaces != null) {
            // Null caps forces the WifiManager connection-info path, because no
            // NetworkCapabilities exist on this route.
            val metrics = readWifiRadioMetrics(null)
            // The interface scan carries no VPN data, so the VPN fields keep their defaults and
            // hasInternet stays false.
            return fromInterfaces.copy(
                wifiFreqMhz = metrics.freqMhz,
                wifiBand = freqMhzToBand(metrics.freqMhz),
                wifiRssiDbm = metrics.rssiDbm,
                wifiLinkMbps = metrics.linkMbps,
            )
        }
        // When neither source finds addresses, the linkless ConnectivityManager result is kept if
        // there was one; otherwise a default snapshot is returned.
        return fromCm ?: HotspotWifiSnapshot()
    }

    /**
     * Registers a Wi-Fi TRANSPORT network request (WITHOUT
     * NET_CAPABILITY_INTERNET, so the process is not bound to the hotspot)
     * and refreshes the snapshot on every change of that network.
     * Does nothing but refresh while a hold is already active.
     */
    fun acquireWifiHold() {
        synchronized(holdLock) {
            // A repeated acquire only re-probes, which keeps the registration count at one.
            if (activeCallback != null) {
                refresh()
                return
            }
            // Each callback re-probes everything instead of reading the network it was given, so
            // the snapshot reflects the best Wi-Fi network across all networks.
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    Log.i(TAG, "Wi-Fi hotspot network available (no process binding)")
                    refresh()
                }

                override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                    refresh()
                }

                override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                    refresh()
                }

                override fun onLost(network: Network) {
                    Log.w(TAG, "Wi-Fi hotspot network lost")
                    refresh()
                }
            }
            // activeCallback is set only after requestNetwork returns. A failed request therefore
            // leaves no hold, and a later acquire tries again.
            runCatching {
                connectivityManager.requestNetwork(hotspotWifiRequest(), callback)
                activeCallback = callback
                Log.i(TAG, "Acquired TRANSPORT_WIFI hold (without NET_CAPABILITY_INTERNET)")
            }.onFailure {
                Log.w(TAG, "requestNetwork(TRANSPORT_WIFI) failed: ${it.message}")
            }
        }
        // Runs after the lock is released and also when the request failed, so callers always get
        // a fresh snapshot.
        refresh()
    }

    fun releaseWifiHold() {
        synchronized(holdLock) {
            // Without a hold, this returns from the whole function and skips the refresh below.
            val callback = activeCallback ?: return
            // Cleared before unregistering, so even a failing unregister leaves the guard ready
            // for a new acquire.
            activeCallback = null
            runCatching {
                connectivityManager.unregisterNetworkCallback(callback)
                Log.i(TAG, "Released TRANSPORT_WIFI hold")
            }.onFailure {
                Log.w(TAG, "unregisterNetworkCallback failed: ${it.message}")
            }
        }
        refresh()
    }

    /**
     * Each field is null when the platform reports an unknown or out-of-range value.
     */
    private data class WifiRadioMetrics(
        val freqMhz: Int? = null,
        val rssiDbm: Int? = null,
        val linkMbps: Int? = null,
    )

    /**
     * Returns null when no network passes isPhysicalWifi or when anything throws during the scan.
     */
    private fun findWifiNetworkFromConnectivityManager(): HotspotWifiSnapshot? {
        return try {
            var best: HotspotWifiSnapshot? = null
            val networks = connectivityManager.allNetworks
            // 是否存在任一 VPN 网络；存在时再检查 Wi-Fi Network 能否绑定 socket。
            val vpnActive = networks.any { n ->
                val c = connectivityManager.getNetworkCapabilities(n)
                c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            }
            for (network in networks) {
                val caps = connectivityManager.getNetworkCapabilities(network) ?: continue
                if (!caps.isPhysicalWifi()) continue
                val linkProps = connectivityManager.getLinkProperties(network)
                // Only the first non-loopback IPv4 address becomes wifiIp. IPv6-only links leave
                // it null.
                val linkAddress = linkProps?.linkAddresses?.firstOrNull { addr ->
                    addr.address is Inet4Address && !addr.address.isLoopbackAddress
                }
                val wifiIp = linkAddress?.address?.hostAddress
                // A missing prefix, or one outside 1..32, becomes 24. For example, a prefix of 0
                // yields 24.
                val prefix = linkAddress?.prefixLength?.takeIf { it in 1..32 } ?: 24
                val metrics = readWifiRadioMetrics(caps)
                // The bind test runs only when some VPN exists. For example, with a VPN present
                // and bindSocket throwing, this is true.
                val blocksWifiBind = vpnActive && !canBindSocketToNetwork(network)
                // hasInternet needs both VALIDATED and INTERNET. Under the hold's own
                // request, a hotspot without internet reports false.
                val candidate = HotspotWifiSnapshot(
                    wifiConnected = true,
                    hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                    wifiIp = wifiIp,
                    prefixLength = prefix,
                    wifiFreqMhz = metrics.freqMhz,
                    wifiBand = freqMhzToBand(metrics.freqMhz),
                    wifiRssiDbm = metrics.rssiDbm,
                    wifiLinkMbps = metrics.linkMbps,
                    vpnActive = vpnActive,
                    vpnBlocksWifiBind = blocksWifiBind,
                    interfaceName = linkProps?.interfaceName,
                    links = linkProps?.linkAddresses.orEmpty().map {
                        // links keeps every address, including IPv6, unlike wifiIp.
                        WifiLink(address = it.address, prefix = it.prefixLength)
                    },
                )
                // 优先保留「有 link 地址」或「有 IPv4 地址」的结果；否则保留第一条。
                if (best == null || (best.links.isEmpty() && candidate.links.isNotEmpty()) ||
                    (best.wifiIp == null && candidate.wifiIp != null)
                ) {
                    // A later candidate replaces the earlier one only if it adds links or an IPv4
                    // address. On ties the earliest network stays.
                    best = candidate
                }
            }
            best
        } catch (e: Throwable) {
            Log.w(TAG, "probeWifiStatus CM scan failed: ${e.message}")
            null
        }
    }

    private fun canBindSocketToNetwork(network: Network): Boolean = runCatching {
        // Binds a throwaway UDP socket, which use closes. Any exception counts as false.
        DatagramSocket().use { sock -> network.bindSocket(sock) }
    }.isSuccess

    /**
     * 从 Wi-Fi Network 或系统当前 Wi-Fi 连接读取射频指标。
     * 优先用 [NetworkCapabilities.transportInfo]，否则回退到
     * [WifiManager.getConnectionInfo]。
     */
    private fun readWifiRadioMetrics(caps: NetworkCapabilities?): WifiRadioMetrics {
        // Any exception, or a null connection info, yields metrics that are all null.
        val info = runCatching {
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                caps?.transportInfo as? WifiInfo
            } else {
                null
            }) ?: @Suppress("DEPRECATION") wifiManager.connectionInfo
        }.getOrNull() ?: return WifiRadioMetrics()
        // Sentinel values become null. Frequency 0 gives null, and RSSI -127 falls outside
        // -120..0, so it gives null too.
        return WifiRadioMetrics(
            freqMhz = info.frequency.takeIf { it > 0 },
            rssiDbm = info.rssi.takeIf { it in -120..0 },
            linkMbps = info.linkSpeed.takeIf { it > 0 },
        )
    }

    /**
     * Returns the first interface that is up, is not loopback, matches by name and has at least
     * one address. Any exception yields null.
     */
    private fun findWifiFromNetworkInterfaces(expectedName: String?): HotspotWifiSnapshot? = runCatching {
        val ifaces = NetworkInterface.getNetworkInterfaces() ?: return@runCatching null
        while (ifaces.hasMoreElements()) {
            val iface = ifaces.nextElement()
            if (!iface.isUp || iface.isLoopback) continue
            val name = iface.name ?: continue
            val lower = name.lowercase()
            // With expectedName, only an exact case-sensitive match counts. Without one, the
            // lowercase name prefixes decide.
            val isWifiName = expectedName?.let { iface.name == it } == true ||
                (expectedName == null && (lower.startsWith("wlan") || lower.startsWith("wifi") || lower.startsWith("swlan")))
            if (!isWifiName) continue
            val links = iface.interfaceAddresses.map {
                WifiLink(address = it.address, prefix = it.networkPrefixLength.toInt())
            }
            // An interface with no addresses is skipped so the search goes on to the next one.
            if (links.isEmpty()) continue
            val v4 = links.firstOrNull { it.address is Inet4Address }
            // An interface alone can't show validation, so hasInternet is false. The prefix
            // defaults to 24 when there is no IPv4 link.
            return@runCatching HotspotWifiSnapshot(
                wifiConnected = true,
                hasInternet = false,
                wifiIp = v4?.address?.hostAddress,
                prefixLength = v4?.prefix ?: 24,
                interfaceName = name,
                links = links,
            )
        }
        null
    }.getOrNull()

    companion object {
        private const val TAG = "HotspotNetGuard"

        // Ranges are inclusive, so 2412 gives "2.4g" and 5180 gives "5g". The gap 5901..5924, for
        // example 5910, gives "unknown".
        fun freqMhzToBand(freqMhz: Int?): String = when {
            freqMhz == null || freqMhz <= 0 -> "unknown"
            freqMhz in 2400..2500 -> "2.4g"
            freqMhz in 4900..5900 -> "5g"
            freqMhz in 5925..7125 -> "6g"
            else -> "unknown"
        }

        /**
         * 将「Wi-Fi 已连」与「车机 ICE 远端 IPv4 / mDNS 线索」对齐，产出可操作的提示。
         */
        fun diagnoseNetworkMismatch(
            phoneSnapshot: HotspotWifiSnapshot,
            remoteHostIps: Collection<String>,
            sawMdnsCandidate: Boolean,
            localUdpCandidateCount: Int = -1,
        ): NetworkMismatchDiagnosis {
            // Checked first: there is no Wi-Fi when the phone isn't connected or has neither an IP
            // nor any link. Every later branch can assume a Wi-Fi link exists.
            if (!phoneSnapshot.wifiConnected || (phoneSnapshot.wifiIp == null && phoneSnapshot.links.isEmpty())) {
                return NetworkMismatchDiagnosis(
                    reason = "no_wifi",
                    phoneWifiIp = null,
                    carHostIp = remoteHostIps.firstOrNull(),
                    detail = "手机尚未连接车机 Wi-Fi 热点，请先连接车机热点后重试",
                )
            }
            // May be null when the link has only IPv6 addresses. The subnet check below is then
            // skipped.
            val wifiIp = phoneSnapshot.wifiIp
            // VPN 在线且无法绑定 Wi-Fi，或本机没有 UDP 候选：判定为 VPN 拦截了局域网直连。
            if (phoneSnapshot.vpnActive && (phoneSnapshot.vpnBlocksWifiBind || localUdpCandidateCount == 0)) {
                // The default localUdpCandidateCount of -1 never equals 0, so callers that don't
                // count candidates reach this branch only through vpnBlocksWifiBind.
                val remote = remoteHostIps.firstOrNull { WebRtcSessionPolicy.parseIpv4ToInt(it) != null }
                return NetworkMismatchDiagnosis(
                    reason = "lan_blocked",
                    phoneWifiIp = wifiIp,
                    carHostIp = remote,
                    detail = "检测到手机开启了 VPN（如 Clash）且未开启「允许应用绕过 VPN」，系统拦截了局域网直连。" +
                        "请在 VPN 设置中开启「允许应用绕过 VPN」或将 miritix 加入分应用绕过名单后重试。",
                )
            }
            // Entries that don't parse as IPv4, such as mDNS host names, are dropped here.
            val remotes = remoteHostIps.filter { WebRtcSessionPolicy.parseIpv4ToInt(it) != null }
            if (remotes.isNotEmpty() && wifiIp != null) {
                val inSubnet = remotes.any { WebRtcSessionPolicy.isSameSubnet(wifiIp, it, phoneSnapshot.prefixLength) }
                if (!inSubnet) {
                    val remote = remotes.first()
                    return NetworkMismatchDiagnosis(
                        reason = "subnet_mismatch",
                        phoneWifiIp = wifiIp,
                        carHostIp = remote,
                        detail = "手机 Wi-Fi ($wifiIp) 与车机局域网 ($remote) 不在同一网段，请确认手机已连入车机热点",
                    )
                }
            }
            // 远端没有 IPv4、只有 mDNS 候选：车机隐藏了局域网 IP。
            if (remotes.isEmpty() && sawMdnsCandidate) {
                // Reached only when no remote parses as IPv4, so an IPv4 remote always takes
                // precedence over an mDNS hint.
                return NetworkMismatchDiagnosis(
                    reason = "mdns_masked",
                    phoneWifiIp = wifiIp,
                    carHostIp = null,
                    detail = "车机浏览器隐藏了局域网 IP（mDNS），请在车机端点击「授权局域网直连」后重试",
                )
            }
            // The catch-all reuses the "lan_blocked" reason and reports the first IPv4 remote, or
            // null if there is none.
            return NetworkMismatchDiagnosis(
                reason = "lan_blocked",
                phoneWifiIp = wifiIp,
                carHostIp = remotes.firstOrNull(),
                detail = "热点局域网直连建立超时。若手机开启了 VPN，请允许访问局域网或将 miritix 加入 VPN 分流的直连名单。" +
                    "也请检查车机热点的客户端隔离和防火墙设置。",
            )
        }
    }
}
