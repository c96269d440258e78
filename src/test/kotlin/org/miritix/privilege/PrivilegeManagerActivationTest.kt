package org.miritix.privilege

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.miritix.stubs.adbd.AdbdStandIn
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivilegeManagerActivationTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val closeables = CopyOnWriteArrayList<AutoCloseable>()

    /**
     * runCatching lets every close run even when one of them throws.
     */
    @After
    fun tearDown() = closeables.forEach { runCatching { it.close() } }

    /**
     * Polls what every 20 ms and returns its first non-null value, or fails with an AssertionError
     * after 15 s.
     */
    private fun <T : Any> await(what: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            what()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun wirelessActivationLaunchesDaemonThroughMdnsAndTls() {
        val commands = CopyOnWriteArrayList<String>()
        // adbd over TLS; the confirmed key stands for a pairing done once. The shell command plays
        // app_process: the daemon starts listening on its loopback port.
        val adbd = AdbdStandIn(tls = true, confirmKey = { true }) { command ->
            commands += command
            // 39482 is the port the manager dials after launching, so binding it stands for a
            // daemon that has started; the empty string is the shell output.
            closeables += ServerSocket(39482, 50, InetAddress.getByName("127.0.0.1"))
            ""
        }.also { closeables += it }
        val manager = PrivilegeManager(context)
        val result = AtomicReference<Pair<Boolean, String>>()
        // activateViaWirelessAdb blocks while it waits on NSD, so it runs on a worker thread while
        // this thread plays the NSD side.
        val worker = thread { result.set(manager.activateViaWirelessAdb()) }

        val nsd = shadowOf(context.getSystemService(Context.NSD_SERVICE) as NsdManager)
        // Waits until the manager has registered discovery for the adb TLS connect service type,
        // then reports one found service.
        val discovery = await { nsd.getDiscoveryListeners("_adb-tls-connect._tcp")?.firstOrNull() }
        val found = NsdServiceInfo().apply {
            serviceName = "adb-0123456789-AbCdEf"
            serviceType = "_adb-tls-connect._tcp"
        }
        discovery.onServiceFound(found)
        val resolve = await { nsd.getResolveListeners(found)?.firstOrNull() }
        resolve.onServiceResolved(NsdServiceInfo().apply {
            serviceName = found.serviceName
            serviceType = found.serviceType
            host = InetAddress.getByName("127.0.0.1")
            port = adbd.port
        })
        // If the worker is still running after 20 s, result stays null and the next assertion
        // fails.
        worker.join(20_000)

        assertEquals(true, result.get()?.first)
        // Exactly one command was sent: the launch command built for this app's APK path.
        assertEquals(
            listOf(PrivilegeManager.buildDaemonLaunchCommandForApk(context.applicationInfo.sourceDir)),
            commands,
        )
        assertTrue(manager.isWirelessPaired())
        assertTrue(manager.isDaemonActivatedThisBoot())
        // A new manager instance reads status 3 and the wireless method, so the activation state
        // is kept outside any one instance.
        val snapshot = PrivilegeManager(context).probeActivation()
        assertEquals(3, snapshot.activeStatus)
        assertEquals(ActivationMethod.WIRELESS_ADB, snapshot.method)
    }

    @Test
    fun daemonIsLaunchedOverTcpip5555WithAuthAndConnected() {
        val commands = CopyOnWriteArrayList<String>()
        val offered = CopyOnWriteArrayList<java.security.interfaces.RSAPublicKey>()
        // adb tcpip is on: plain adbd on 5555 authenticates with AUTH; the user allows the new key.
        AdbdStandIn(tls = false, confirmKey = { offered += it; true }, listenPort = 5555) { command ->
            commands += command
            closeables += ServerSocket(39482, 50, InetAddress.getByName("127.0.0.1"))
            ""
        }.also { closeables += it }
        val manager = PrivilegeManager(context)

        val socket = manager.ensureDaemonAndConnect()!!.also { closeables += it }

        assertEquals(1, offered.size)
        assertEquals(listOf(PrivilegeManager.buildDaemonLaunchCommandForApk(context.applicationInfo.sourceDir)), commands)
        // The returned socket is connected to the daemon port that the launch command opened.
        assertEquals(java.net.InetSocketAddress("127.0.0.1", 39482), socket.remoteSocketAddress)
        assertTrue(manager.isDaemonActivatedThisBoot())
    }

    @Test
    fun refusedTlsHandshakeReturnsItsMessage() {
        val commands = CopyOnWriteArrayList<String>()
        // No confirmKey is given here, and the test expects the TLS handshake to be refused.
        val adbd = AdbdStandIn(tls = true) { commands += it; "" }.also { closeables += it }
        val manager = PrivilegeManager(context)

        // With the port passed in, the call returns without any NSD listener being fed.
        val (ok, message) = manager.activateViaWirelessAdb(adbd.port)

        assertFalse(ok)
        // The message names the port that was tried.
        assertEquals("无线调试 TLS 握手失败（端口 ${adbd.port}），请先使用 6 位配对码完成一次配对", message)
        // After a failed handshake nothing is launched and neither flag is set.
        assertTrue(commands.isEmpty())
        assertFalse(manager.isWirelessPaired())
        assertFalse(manager.isDaemonActivatedThisBoot())
    }

    @Test
    fun probeActivationReadsDeveloperAndAdbSettings() {
        val resolver = context.contentResolver
        val manager = PrivilegeManager(context)
        fun state() = manager.probeActivation().activeStatus

        Settings.Global.putInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0)
        Settings.Global.putInt(resolver, Settings.Global.ADB_ENABLED, 1)
        // Developer options off gives 0 even with ADB on.
        assertEquals(0, state())
        Settings.Global.putInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        Settings.Global.putInt(resolver, Settings.Global.ADB_ENABLED, 0)
        // Developer options on with ADB off gives 1; with both on, the status is 2 below.
        assertEquals(1, state())
        Settings.Global.putInt(resolver, Settings.Global.ADB_ENABLED, 1)
        assertEquals(2, state())
        // A past pairing without a launch this boot also reads as ready to activate.
        Settings.Global.putInt(resolver, Settings.Global.ADB_ENABLED, 0)
        // With ADB off, a recorded pairing alone lifts the status to 2 and shows in the snapshot.
        manager.markWirelessPaired()
        val snapshot = manager.probeActivation()
        assertEquals(2, snapshot.activeStatus)
        assertTrue(snapshot.wirelessPaired)
    }
}
