/*
 * Tests allowsCandidate, which judges one SDP candidate line against the snapshot. Local
 * candidates must be the phone's own host addresses. Remote ones must be LAN-scope addresses or
 * mDNS names. Nothing passes without a connected Wi-Fi link, and the last test runs the same check
 * through the SDP answer filter.
 */
package org.miritix.network

import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.miritix.webrtc.WebRtcSessionPolicy

class HotspotWifiSnapshotTest {
    private val snap = HotspotWifiSnapshot(
        wifiConnected = true,
        wifiIp = "192.168.43.10",
        links = listOf(
            WifiLink(InetAddress.getByName("192.168.43.10"), 24),
            WifiLink(InetAddress.getByName("fe80::10"), 64),
        ),
    )

    /**
     * Builds a standard ICE candidate line, with the address in the fifth field and the type after
     * "typ".
     */
    private fun host(addr: String, type: String = "host") = "a=candidate:1 1 udp 2122260223 $addr 50000 typ $type"

    @Test
    fun localCandidatesMustBeThePhonesOwnAddresses() {
        assertTrue(snap.allowsCandidate(host("192.168.43.10"), local = true))
        // The %wlan0 scope suffix does not stop the address from matching fe80::10.
        assertTrue(snap.allowsCandidate(host("fe80::10%wlan0"), local = true))
        // This address is in the same /24 but is not the phone's own address.
        assertFalse(snap.allowsCandidate(host("192.168.43.11"), local = true))
        assertFalse(snap.allowsCandidate(host("10.0.0.5"), local = true))
        assertFalse(snap.allowsCandidate(host("phone.local"), local = true))
        // Even the phone's own address fails unless the candidate type is host.
        assertFalse(snap.allowsCandidate(host("192.168.43.10", "srflx"), local = true))
    }

    @Test
    fun remoteCandidatesMustBeOnTheLan() {
        for (addr in listOf("192.168.43.1", "fe80::1", "10.0.0.5", "car.local"))
            assertTrue(addr, snap.allowsCandidate(host(addr), local = false))
        // Public, documentation, loopback, unspecified and multicast addresses, DNS names and the
        // malformed ":::" all fail.
        for (addr in listOf("8.8.8.8", "2001:db8::1", "127.0.0.1", "0.0.0.0", "224.0.0.251", "::1", "example.com", ":::"))
            assertFalse(addr, snap.allowsCandidate(host(addr), local = false))
        // A line with no typ field is refused.
        assertFalse(snap.allowsCandidate("a=candidate:1 1 udp 1 192.168.43.1 50000", local = false))
    }

    @Test
    fun withoutWifiLinksNothingPasses() {
        // Without links, even an mDNS name, which needs no subnet, fails.
        assertFalse(snap.copy(links = emptyList()).allowsCandidate(host("car.local"), local = false))
        assertFalse(snap.copy(wifiConnected = false).allowsCandidate(host("192.168.43.1"), local = false))
    }

    @Test
    fun answerSdpKeepsOnlyHotspotCandidates() {
        // As WebRtcCastManager filters a car's answer.
        val answer = listOf(
            "v=0", "a=mid:0",
            host("192.168.43.1"), host("car.local"), host("203.0.113.7"), host("192.168.43.1", "relay"),
            "a=end-of-candidates", "",
        ).joinToString("\r\n")
        val filtered = WebRtcSessionPolicy.filterSdpCandidates(answer) { snap.allowsCandidate(it, false) }
        // Session lines, end-of-candidates and the trailing empty line stay; the public address
        // and the relay candidate are removed.
        assertEquals(listOf("v=0", "a=mid:0", host("192.168.43.1"), host("car.local"), "a=end-of-candidates", "")
            .joinToString("\r\n"), filtered)
    }
}
