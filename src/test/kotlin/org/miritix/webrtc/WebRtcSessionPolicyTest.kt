/*
 * Tests the helpers of WebRtcSessionPolicy for ICE candidate parsing, SDP candidate filtering,
 * classifying a selected candidate pair into a LAN path, private address and mDNS checks, IPv4
 * subnet matching, and the video buffer limit. Each test calls the policy directly with literal
 * inputs and shares no state, so the tests can run in any order.
 */
package org.miritix.webrtc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.miritix.webrtc.WebRtcSessionPolicy as P

class WebRtcSessionPolicyTest {
    @Test
    fun candidateLinesParseWithOrWithoutPrefixes() {
        // The line has the a=candidate: prefix, upper-case TCP and HOST, and a trailing \r. The
        // expected value shows the prefix and \r dropped, transport and type lower-cased, and
        // tcptype captured.
        val tcp = P.parseIceCandidate("a=candidate:842163049 1 TCP 1518280447 192.168.43.1 9 typ HOST tcptype passive generation 0\r")
        assertEquals(P.ParsedIceCandidate("842163049", 1, "tcp", 1518280447L, "192.168.43.1", 9, "host", "passive"), tcp)
        // There is no prefix and a double space between fields, yet the line still parses; with no
        // tcptype token, tcpType stays null.
        val bare = P.parseIceCandidate("1 1  udp 2122260223 abc.local 50000 typ srflx raddr 0.0.0.0 rport 0")!!
        assertEquals(listOf("1", "abc.local", "srflx"), listOf(bare.foundation, bare.address, bare.type))
        assertNull(bare.tcpType)
        // The address is returned only for typ host; the same line with typ prflx gives null.
        assertEquals("fe80::1", P.parseHostCandidateIp("candidate:1 1 udp 1 fe80::1 5000 typ host"))
        assertNull(P.parseHostCandidateIp("candidate:1 1 udp 1 192.168.43.1 5000 typ prflx"))
    }

    @Test
    fun malformedCandidateLinesAreRejected() {
        // Each line lacks a typ value or typ itself, or has a non-numeric component, priority or
        // port. The line is also the assertion message, so a failure names it.
        for (line in listOf(
            "",
            "a=candidate:1 1 udp 1 192.168.43.1 5000 typ",
            "a=candidate:1 1 udp 1 192.168.43.1 5000 generation 0",
            "a=candidate:1 x udp 1 192.168.43.1 5000 typ host",
            "a=candidate:1 1 udp p 192.168.43.1 5000 typ host",
            "a=candidate:1 1 udp 1 192.168.43.1 port typ host",
        )) assertNull(line, P.parseIceCandidate(line))
    }

    @Test
    fun sdpFilterDropsOnlyRefusedCandidateLines() {
        val sdp = "v=0\r\na=candidate:1 1 udp 1 192.168.43.1 5000 typ host\r\n" +
            "a=candidate:2 1 udp 1 10.0.0.9 5000 typ host\r\na=mid:0\r\n"
        val seen = mutableListOf<String>()
        // The predicate keeps only lines containing 192.168.43.1. v=0 and a=mid pass through
        // untouched and never reach the predicate, which is why seen holds 2 entries.
        val out = P.filterSdpCandidates(sdp) { seen += it; "192.168.43.1" in it }
        assertEquals("v=0\r\na=candidate:1 1 udp 1 192.168.43.1 5000 typ host\r\na=mid:0\r\n", out)
        assertEquals(2, seen.size)
    }

    @Test
    fun selectedPairsAreClassifiedIntoLanPaths() {
        assertEquals("lan-udp", P.classifyTransportPath("host", "HOST", "192.168.43.10", "192.168.43.1"))
        // The fifth argument is the transport; tcp yields lan-tcp even with blank addresses.
        assertEquals("lan-tcp", P.classifyTransportPath("host", "host", "", "", "TCP"))
        assertEquals("lan-prflx", P.classifyTransportPath("prflx", "host", "192.168.43.10", "192.168.43.1"))
        assertEquals("lan-tcp", P.classifyTransportPath("host", "prflx", "", "", "tcp"))
        // Only one prflx side alongside host gives lan-prflx; both prflx, relay or srflx give
        // unknown.
        assertEquals("unknown", P.classifyTransportPath("prflx", "prflx", "192.168.43.10", "192.168.43.1"))
        assertEquals("unknown", P.classifyTransportPath("relay", "host", "", ""))
        assertEquals("unknown", P.classifyTransportPath("host", "srflx", "", ""))
        // Where the stats give no candidate type the addresses decide.
        assertEquals("lan-udp", P.classifyTransportPath("unknown", "unknown", "192.168.43.10", "car.local"))
        assertEquals("lan-udp", P.classifyTransportPath("unknown", "host", "", "8.8.8.8"))
        assertEquals("unknown", P.classifyTransportPath("unknown", "unknown", "192.168.43.10", "8.8.8.8"))

        for (path in listOf("lan-udp", "lan-tcp", "lan-prflx")) assertTrue(P.isLanTransportPath(path))
        for (path in listOf("unknown", "", "relay")) assertFalse(P.isLanTransportPath(path))
    }

    @Test
    fun privateAddressesAreRecognised() {
        // The list covers trimmed whitespace, upper-case IPv6, a %wlan0 zone suffix and the
        // fe80::/10 edge FEBF.
        for (ip in listOf("10.1.2.3", "172.16.0.1", "172.31.255.1", " 192.168.43.1 ", "169.254.1.1",
            "fd12:3456::1", "FC00::1", "fe80::1%wlan0", "FEBF::2")) assertTrue(ip, P.isPrivateIp(ip))
        // Loopback, unspecified, 2001:db8, fec0, multicast, 172.32 and a leading-zero octet are
        // all rejected.
        for (ip in listOf("", "8.8.8.8", "172.32.0.1", "127.0.0.1", "0.0.0.0", "::1", "::",
            "2001:db8::1", "fec0::1", "ff02::1", "192.168.043.1")) assertFalse(ip, P.isPrivateIp(ip))
        assertTrue(P.isMdnsHostname(" 5e1c-car.LOCAL "))
        assertFalse(P.isMdnsHostname(".local"))
    }

    @Test
    fun ipv4ParsingAndSubnetChecks() {
        // The octets C0 A8 2B 01 are packed big-endian; toInt makes the expected value negative,
        // as the parsed Int is signed.
        assertEquals(0xC0A82B01.toInt(), P.parseIpv4ToInt("192.168.43.1"))
        for (ip in listOf("192.168.43", "1.2.3.4.5", "1..3.4", "01.2.3.4", "256.1.1.1", "1.2.3.-4", "a.b.c.d"))
            assertNull(ip, P.parseIpv4ToInt(ip))
        assertTrue(P.isSameSubnet("192.168.43.10", "192.168.43.1"))
        assertFalse(P.isSameSubnet("192.168.43.10", "192.168.44.1"))
        // With the default prefix 24 the .44 address differs, but with prefix 16 it matches.
        assertTrue(P.isSameSubnet("192.168.43.10", "192.168.44.1", 16))
        assertFalse(P.isSameSubnet("192.168.43.10", "192.168.43.1", 32))
        // Prefix 0 matches any pair, 33 rejects even equal addresses, and a hostname never
        // matches.
        assertTrue(P.isSameSubnet("10.0.0.1", "192.168.0.1", 0))
        assertFalse(P.isSameSubnet("10.0.0.1", "10.0.0.1", 33))
        assertFalse(P.isSameSubnet("car.local", "10.0.0.1"))
    }

    @Test
    fun videoBufferLimitIsRaisedOnlyRightAfterAnIdr() {
        val base = 256 * 1024L
        // The base limit is 256 KiB; with the first argument true the limit is 1 MiB.
        assertEquals(1024 * 1024L, P.computeEffectiveVideoBufferedLimit(true, 1_000, 0, 0))
        assertEquals(base, P.computeEffectiveVideoBufferedLimit(false, 1_000, 0, 500_000))
        // 350 ms after the IDR at 1000 the extra bytes are added; at 351 ms, or before the IDR,
        // only the base applies.
        assertEquals(base + 500_000, P.computeEffectiveVideoBufferedLimit(false, 1_350, 1_000, 500_000))
        // 2,000,000 extra bytes would exceed 1 MiB, so the result is capped there.
        assertEquals(1024 * 1024L, P.computeEffectiveVideoBufferedLimit(false, 1_100, 1_000, 2_000_000))
        assertEquals(base, P.computeEffectiveVideoBufferedLimit(false, 1_351, 1_000, 500_000))
        assertEquals(base, P.computeEffectiveVideoBufferedLimit(false, 999, 1_000, 500_000))
    }
}
