/*
 * Finds the port of this phone's wireless-debugging adbd: NsdManager browses for
 * _adb-tls-connect._tcp, resolves each service found, and the first one whose host is an address
 * of this device gives the port. Other phones on the same Wi-Fi advertise the same service type,
 * so their answers are passed over.
 */
package org.miritix.privilege

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.NetworkInterface
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object WirelessAdbMdns {
    private const val SERVICE_TYPE = "_adb-tls-connect._tcp"

    /** 阻塞至多 [timeoutMs] 毫秒，返回本机无线调试的连接端口；超时或出错返回 0 */
    fun discoverConnectPortBlocking(context: Context, timeoutMs: Long): Int {
        val nsd = context.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return 0
        val port = AtomicInteger(0)
        val done = CountDownLatch(1)
        // NsdManager refuses a listener that is still in use, so each resolve gets its own.
        fun resolveListener() = object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit
            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                val host = serviceInfo.host ?: return
                val local = runCatching { NetworkInterface.getByInetAddress(host) != null }.getOrDefault(false)
                if (local && serviceInfo.port > 0 && port.compareAndSet(0, serviceInfo.port)) done.countDown()
            }
        }
        val discoveryListener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = done.countDown()
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
            override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit
            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                runCatching { nsd.resolveService(serviceInfo, resolveListener()) }
            }
        }
        if (runCatching { nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener) }.isFailure) {
            return 0
        }
        return try {
            done.await(timeoutMs, TimeUnit.MILLISECONDS)
            port.get()
        } finally {
            runCatching { nsd.stopServiceDiscovery(discoveryListener) }
        }
    }
}
