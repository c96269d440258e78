/*
 * Runs MainActivity's Compose UI under Robolectric with a local EdgeServer that the app is pointed
 * at before launch. Tests act through visible text and content descriptions. They check results in
 * the UI tree, in PairingStore, and in the service intents Robolectric recorded, which
 * startedActions drains. The camera scanner is bypassed by answering the activity-for-result
 * request directly, and NsdManager is driven through its shadow. Tests that need live signaling
 * create MiritixSessionService themselves and read its shared state.
 */
package org.miritix.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.miritix.privilege.PrivilegeManager
import org.miritix.service.CastServiceState
import org.miritix.service.MiritixSessionService
import org.miritix.service.MiritixSessionService.Companion.ACTION_APP_FOREGROUND
import org.miritix.service.MiritixSessionService.Companion.ACTION_PAIRING_CHANGED
import org.miritix.service.MiritixSessionService.Companion.ACTION_START_CAST
import org.miritix.signaling.PairingStore
import org.miritix.stubs.adbd.AdbdStandIn
import org.miritix.stubs.edge.EdgeServer
import org.miritix.stubs.edge.WebPeer
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Fixes a 400×1000 dp screen, so every test runs against the same layout size.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class CastCockpitAppTest {
    /** Starts the edge server stand-in and points the app at it before MainActivity starts. */
    private val server = object : ExternalResource() {
        lateinit var edge: EdgeServer
        val url get() = edge.url
        override fun before() {
            edge = EdgeServer().start()
            // The state is reached through the service class itself, not an instance, so it is
            // reset here to keep an earlier test's values out of this one.
            MiritixSessionService._state.value = CastServiceState()
            PairingStore(ApplicationProvider.getApplicationContext()).saveServerConfig(url, "")
        }
        override fun after() = edge.shutdown()
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    /**
     * Polls the semantics tree for up to 10 s until any node with the text exists.
     */
    private fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Opens the scanner from the home card and returns [payload] as the camera's stand-in would. */
    private fun scan(payload: String) {
        compose.onNodeWithText("扫码配对车机").performClick()
        val activity = shadowOf(compose.activity)
        // The click launches PortraitCaptureActivity for a result. Feeding back RESULT_OK with a
        // SCAN_RESULT extra takes the camera out of the test.
        val request = activity.nextStartedActivityForResult
        assertEquals(PortraitCaptureActivity::class.java.name, request.intent.component?.className)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", payload))
    }

    private fun startedActions(): List<String?> {
        val app = shadowOf(compose.activity.application)
        // Each nextStartedService call removes one recorded intent. The sequence ends at null, and
        // a later call sees only intents sent since.
        return generateSequence { app.nextStartedService }.map { it.action }.toList()
    }

    @Test
    fun homeShowsUnpairedState() {
        compose.onNodeWithText("扫码配对车机").assertExists()
        compose.onNodeWithText("配对后即可投屏").assertIsNotEnabled()
        compose.onNodeWithText("热点网络：", substring = true).assertExists()
        compose.onNodeWithText("开启通知使用权", substring = true).assertExists()
        // Launching the activity alone tells the service that the app is in the foreground.
        assertTrue(ACTION_APP_FOREGROUND in startedActions())
    }

    @Test
    fun eachScreenOpensFromItsLinkAndShowsItsData() {
        // Setting the state directly feeds the diagnostics screen without a live connection.
        MiritixSessionService._state.value = CastServiceState(signalingStatus = "已连接", transportPath = "lan-udp")

        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText(server.url).assertExists()
        compose.onNodeWithText("10 分钟").performClick()
        assertEquals(10, PairingStore(compose.activity).getBackgroundMinutes())
        compose.onNodeWithContentDescription("返回").performClick()

        compose.onNodeWithText("激活引导").performClick()
        compose.onNodeWithText("通过无线调试激活").assertExists()
        compose.onNodeWithText("未开启开发者选项").assertExists()
        compose.onNodeWithContentDescription("返回").performClick()

        compose.onNodeWithText("诊断").performClick()
        compose.onNodeWithText("已连接").assertExists()
        // transportPath "lan-udp" is displayed under this label.
        compose.onNodeWithText("Zero-TURN Host LAN UDP").assertExists()
        compose.onAllNodesWithText("I/APP: foreground", substring = true).onFirst().assertExists()
        compose.onNodeWithContentDescription("返回").performClick()

        compose.onNodeWithText("版本").performClick()
        compose.onNodeWithText("1.0.0 (1)").assertExists()
        compose.onNodeWithText(server.url).assertExists()
        // System back from the version screen returns home, just as the back arrow does.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("扫码配对车机").assertExists()
    }

    @Test
    fun pairingFromQrEndsPairedAndShownThenUnpairs() {
        server.edge.registerCode("room-7", "QX42PA", "车机B")
        // An unknown code ends in the invalid-code tip and saves nothing. The next scan, with a
        // trailing slash and a lower-case code, still pairs: epoch 1 and the URL saved without the
        // slash.
        scan("""{"server":"${server.url}","code":"ZZ00ZZ","roomId":"room-7"}""")
        waitForText("配对码无效或已过期", substring = true)
        scan("""{"server":"${server.url}/","code":"qx42pa","roomId":"room-7"}""")
        waitForText("车机B")
        compose.onNodeWithText("房间 room-7", substring = true).assertExists()
        val saved = PairingStore(compose.activity).loadPairing()!!
        assertEquals("room-7", saved.roomId)
        assertEquals(1, saved.pairEpoch)
        assertEquals(server.url, saved.serverUrl)
        compose.onNodeWithText("开始投屏").assertIsEnabled().performClick()
        val actions = startedActions()
        assertTrue(ACTION_PAIRING_CHANGED in actions && ACTION_START_CAST in actions)

        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("解除配对").performClick()
        waitForText("已解除配对")
        // Unpairing from settings reaches the server as well as clearing the store, and it
        // notifies the service again.
        assertEquals(false, server.edge.pairing("room-7").getBoolean("paired"))
        assertEquals(null, PairingStore(compose.activity).loadPairing())
        assertTrue(ACTION_PAIRING_CHANGED in startedActions())
    }

    /** The car ends the pairing while Home is open: the service drops it and Home follows at once. */
    @Test
    fun homeShowsUnpairedOnceTheCarUnpairs() {
        val car = WebPeer(server.url, "room-9", "车机U", code = "UN9PAR").connect()
        car.await("session.joined")!!
        scan("""{"server":"${server.url}","code":"UN9PAR","roomId":"room-9"}""")
        waitForText("车机U")
        // On a device MainActivity's binding creates the service; Robolectric creates it here.
        val service = Robolectric.buildService(MiritixSessionService::class.java).create()
        try {
            compose.waitUntil(15_000) { MiritixSessionService.state.value.webOnline }
            assertTrue(car.unpair())
            waitForText("扫码配对车机")
            compose.onNodeWithText("车机U").assertDoesNotExist()
        } finally {
            service.destroy()
            car.close()
        }
    }

    @Test
    fun firstLaunchAsksForTheNotificationPermissionUnlessGranted() {
        compose.waitForIdle()
        val asked = shadowOf(compose.activity).lastRequestedPermission
        // The first launch requests POST_NOTIFICATIONS alone. Once it is granted, a fresh
        // MainActivity asks for nothing.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked?.requestedPermissions?.toList())
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val granted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.waitForIdle()
        assertNull(shadowOf(granted).lastRequestedPermission)
    }

    @Test
    fun retiredHostAndMalformedQrShowTheirTips() {
        // An old host gets a tip naming where to rescan, and a non-JSON payload gets a parse
        // error. Neither saves a pairing.
        scan("""{"server":"https://old-signal.example","code":"ABC123","roomId":"r1"}""")
        waitForText("请在车机打开 pair-portal.example 后重新扫码")
        scan("not a qr payload")
        waitForText("二维码解析失败", substring = true)
        assertEquals(null, PairingStore(compose.activity).loadPairing())
    }

    /**
     * Wirelessly paired before, no daemon since (a reboot): back in the app, resume reactivates it
     * over wireless debugging. The adbd stand-in plays the shell: the launch opens the daemon port.
     */
    @Test
    fun resumeReactivatesAPairedPhoneSilently() {
        PrivilegeManager(compose.activity).markWirelessPaired()
        val commands = CopyOnWriteArrayList<String>()
        val open = CopyOnWriteArrayList<AutoCloseable>()
        val adbd = AdbdStandIn(tls = true, confirmKey = { true }) {
            commands += it
            open += ServerSocket(39482, 50, InetAddress.getByName("127.0.0.1"))
            ""
        }.also { open += it }
        try {
            // The activity is already resumed, so stepping down to STARTED and back fires onResume
            // again.
            compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            val nsd = shadowOf(compose.activity.getSystemService(NsdManager::class.java))
            val type = "_adb-tls-connect._tcp"
            // The test plays NsdManager's part. Once the app has a discovery listener for the adb
            // TLS connect type, the test reports a service and resolves it to the local adbd port.
            compose.waitUntil(15_000) { nsd.getDiscoveryListeners(type)?.isNotEmpty() == true }
            val found = NsdServiceInfo().apply { serviceName = "adb-1"; serviceType = type }
            nsd.getDiscoveryListeners(type)!!.first().onServiceFound(found)
            nsd.getResolveListeners(found)!!.first().onServiceResolved(NsdServiceInfo().apply {
                serviceName = "adb-1"; serviceType = type; host = InetAddress.getByName("127.0.0.1"); port = adbd.port
            })
            waitForText("已自动恢复激活")
            // The tip comes first; the activation row follows once refreshAllState has probed.
            waitForText("激活状态：已激活")
            // Exactly one command ran: the daemon launch command built for this APK's path.
            assertEquals(listOf(PrivilegeManager.buildDaemonLaunchCommandForApk(compose.activity.applicationInfo.sourceDir)), commands)
        } finally {
            open.forEach { it.close() }
        }
    }

    @Test
    fun scannerOpensAndGoesBack() {
        // With CAMERA granted, the scanner sets up without a permission prompt. Its back control
        // finishes it with RESULT_CANCELED.
        shadowOf(compose.activity.application).grantPermissions(android.Manifest.permission.CAMERA)
        val scanner = Robolectric.buildActivity(PortraitCaptureActivity::class.java).setup().get()
        compose.onNodeWithContentDescription("返回").performClick()
        assertTrue(scanner.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).resultCode)
    }
}
