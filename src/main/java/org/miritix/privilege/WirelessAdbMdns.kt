package org.miritix.privilege

import android.content.Context

object WirelessAdbMdns {
    fun discoverConnectPortBlocking(context: Context, timeoutMs: Long): Int =
        TODO("Activation over local ADB: LocalAdbClient, WirelessAdbMdns and an adbd stand-in")
}
