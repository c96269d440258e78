/*
 * Holds the phone's Wi-Fi link state and decides whether a raw WebRTC host candidate line passes
 * phone-side filtering. The candidate's IP comes from WebRtcSessionPolicy, and only IP literals
 * that are not special addresses are kept. A local candidate must equal one of the link addresses.
 * A remote candidate must fall inside a link's subnet or be a private address.
 */
package org.miritix.network

import java.net.InetAddress
import org.miritix.webrtc.WebRtcSessionPolicy

/**
 * Snapshot of the phone's Wi-Fi link state, used to filter WebRTC candidates.
 */
data class HotspotWifiSnapshot(
    val wifiConnected: Boolean = false,
    val wifiIp: String? = null,
    val prefixLength: Int = 24,
    val wifiFreqMhz: Int? = null,
    val wifiBand: String = "unknown",
    val wifiRssiDbm: Int? = null,
    val wifiLinkMbps: Int? = null,
    /** Phone has validated internet. */
    val hasInternet: Boolean = false,
    /** Any VPN transport is active. */
    val vpnActive: Boolean = false,
    /** An active VPN prevents binding to the Wi-Fi interface. */
    val vpnBlocksWifiBind: Boolean = false,
    val interfaceName: String? = null,
    val links: List<WifiLink> = emptyList(),
) {
    /**
     * Whether a raw WebRTC candidate line should pass phone-side filtering.
     *
     * mDNS hostnames are allowed for remote candidates only; loopback, multicast and
     * unspecified addresses are rejected.
     */
    fun allowsCandidate(line: String, local: Boolean): Boolean {
        // With no Wi-Fi or no links, every candidate is rejected, even an mDNS hostname.
        if (!wifiConnected || links.isEmpty()) return false

        val ip = WebRtcSessionPolicy.parseHostCandidateIp(line) ?: return false
        // Strips the IPv6 zone suffix, so "fe80::1%wlan0" becomes "fe80::1". The mDNS check below
        // still sees the unstripped value.
        val bare = ip.substringBefore('%')

        if (!local && WebRtcSessionPolicy.isMdnsHostname(ip)) return true
        // Only dotted IPv4 strings or strings of hex digits, colons and dots pass, so getByName is
        // never given a hostname to resolve.
        if (WebRtcSessionPolicy.parseIpv4ToInt(bare) == null && !(":" in bare && IPV6_LITERAL.matches(bare))) return false

        // A malformed literal such as ":::" makes getByName throw, and runCatching turns that into
        // a rejection.
        val parsed = runCatching { InetAddress.getByName(bare) }.getOrNull() ?: return false
        if (
            parsed.isAnyLocalAddress ||
            parsed.isMulticastAddress ||
            parsed.isLoopbackAddress
        ) return false

        return if (local) {
            links.any { it.matches(parsed, local = true) }
        } else {
            // A remote address outside every link subnet still passes if isPrivateIp accepts it.
            links.any { it.matches(parsed, local = false) } || WebRtcSessionPolicy.isPrivateIp(bare)
        }
    }

    private companion object {
        val IPV6_LITERAL = Regex("""[0-9a-fA-F:.]+""")
    }
}
