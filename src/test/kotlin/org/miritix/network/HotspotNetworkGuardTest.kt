/*
 * Checks the order in which diagnoseNetworkMismatch picks a reason from four inputs: a Wi-Fi
 * snapshot, the car's remote candidate addresses, a boolean, and an optional count of local UDP
 * candidates. As traced here, no_wifi beats everything else. A VPN gives lan_blocked before any
 * subnet test is made. After that come subnet_mismatch and mdns_masked, and lan_blocked is the
 * fallback.
 */
package org.miritix.network

import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.miritix.network.HotspotNetworkGuard.Companion.diagnoseNetworkMismatch

class HotspotNetworkGuardTest {
    private val phone = HotspotWifiSnapshot(
        wifiConnected = true,
        wifiIp = "192.168.43.10",
        links = listOf(WifiLink(InetAddress.getByName("192.168.43.10"), 24)),
    )

    /**
     * Compares only three values: the reason, the phone's Wi-Fi IP and the reported car host IP.
     */
    private fun NetworkMismatchDiagnosis.brief() = Triple(reason, phoneWifiIp, carHostIp)

    @Test
    fun noWifiComesFirst() {
        // Nothing in this snapshot marks Wi-Fi as connected, so no_wifi wins over both VPN flags,
        // and the car host is still reported.
        assertEquals(Triple("no_wifi", null, "10.0.0.5"),
            diagnoseNetworkMismatch(HotspotWifiSnapshot(vpnActive = true, vpnBlocksWifiBind = true), listOf("10.0.0.5"), true).brief())
        assertEquals("no_wifi", diagnoseNetworkMismatch(HotspotWifiSnapshot(wifiConnected = true), emptyList(), false).reason)
    }

    @Test
    fun vpnThatBlocksTheLanIsReportedBeforeSubnets() {
        val vpn = phone.copy(vpnActive = true)
        assertEquals(Triple("lan_blocked", "192.168.43.10", "10.0.0.5"),
            diagnoseNetworkMismatch(vpn.copy(vpnBlocksWifiBind = true), listOf("car.local", "10.0.0.5"), true).brief())
        assertEquals("lan_blocked", diagnoseNetworkMismatch(vpn, listOf("10.0.0.5"), false, localUdpCandidateCount = 0).reason)
        // A VPN that lets the Wi-Fi bind and leaves UDP candidates goes on to the subnet check.
        assertEquals("subnet_mismatch", diagnoseNetworkMismatch(vpn, listOf("10.0.0.5"), false, localUdpCandidateCount = 2).reason)
    }

    @Test
    fun carOutsideThePhoneSubnetIsAMismatch() {
        assertEquals(Triple("subnet_mismatch", "192.168.43.10", "192.168.44.1"),
            diagnoseNetworkMismatch(phone, listOf("car.local", "192.168.44.1", "172.16.0.1"), true).brief())
        // Any remote inside the subnet, under the snapshot's own prefix, clears it.
        assertEquals("lan_blocked", diagnoseNetworkMismatch(phone, listOf("10.0.0.5", "192.168.43.1"), false).reason)
        assertEquals("lan_blocked", diagnoseNetworkMismatch(phone.copy(prefixLength = 16), listOf("192.168.44.1"), false).reason)
    }

    @Test
    fun onlyMdnsRemotesMeanTheCarMasksItsAddress() {
        // With only mDNS names there is no car IP, and the boolean alone switches the result
        // between mdns_masked and lan_blocked.
        assertEquals(Triple("mdns_masked", "192.168.43.10", null),
            diagnoseNetworkMismatch(phone, listOf("car.local"), true).brief())
        assertEquals(Triple("lan_blocked", "192.168.43.10", null),
            diagnoseNetworkMismatch(phone, listOf("car.local"), false).brief())
    }

    @Test
    fun ipv6OnlyLinkSkipsTheSubnetCheck() {
        val v6 = HotspotWifiSnapshot(wifiConnected = true, links = listOf(WifiLink(InetAddress.getByName("fe80::1"), 64)))
        assertEquals(Triple("lan_blocked", null, "10.0.0.5"), diagnoseNetworkMismatch(v6, listOf("10.0.0.5"), false).brief())
    }
}
