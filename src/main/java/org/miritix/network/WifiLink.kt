/*
 * Compares a peer address with one interface address: exact byte equality for local candidates, or
 * a shared network prefix for remote ones.
 */
package org.miritix.network

import java.net.InetAddress

/**
 * One Wi-Fi interface address plus its prefix length.
 */
data class WifiLink(
    val address: InetAddress,
    val prefix: Int,
) {
    fun matches(peer: InetAddress, local: Boolean): Boolean {
        val own = address.address
        val other = peer.address
        // Mixed IPv4/IPv6 pairs and out-of-range prefixes (such as 0) never match.
        if (own.size != other.size || prefix !in 1..own.size * 8) return false
        if (local) return own.contentEquals(other)

        val bytes = prefix / 8
        for (i in 0 until bytes) if (own[i] != other[i]) return false
        val rem = prefix % 8
        // A full-length prefix such as 32 ends here, so the byte access below stays in range.
        if (rem == 0) return true
        // For prefix 20, the first two bytes are compared whole, rem is 4, and the mask is 0xF0.
        val bitMask = (0xFF shl (8 - rem)) and 0xFF
        return ((own[prefix / 8].toInt() xor other[prefix / 8].toInt()) and bitMask) == 0
    }
}
