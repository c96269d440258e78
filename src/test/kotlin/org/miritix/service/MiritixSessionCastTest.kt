package org.miritix.service

import android.app.Application
import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.DataInputStream
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.miritix.network.addHotspotWifi
import org.miritix.protocol.LoopbackFlags
import org.miritix.protocol.LoopbackStreamType
import org.miritix.protocol.MiritixProtocol
import org.miritix.protocol.NcCmd
import org.miritix.signaling.EdgeSignalingClient
import org.miritix.signaling.PairingStore
import org.miritix.stubs.car.CarBrowser
import org.miritix.stubs.edge.EdgeServer
import org.miritix.ui.MainActivity
import org.miritix.ui.NoopSignalingListener
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Casts from the session service as Robolectric creates it to the car's browser stand-in through
 * the edge server stand-in. A loopback peer on 127.0.0.1:39482 stands in for the device's daemon.
 * The run puts the tests in the network namespace of .ci/run (wlan0 192.168.43.10/24), which the
 * ConnectivityManager shadow reports as the hotspot Wi-Fi.
 */
@RunWith(RobolectricTestRunner::class)
class MiritixSessionCastTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Started anew for each test, since JUnit builds a fresh instance per test, and shut down in
     * tearDown.
     */
    private val edge = EdgeServer().start()
    private val car = CarBrowser(edge.url, "car-1", "车机A")
    /**
     * Bound before the service starts, so its dial has something to reach; reuseAddress lets the
     * next test bind the same port right after this one closes it.
     */
    private val daemonPort = ServerSocket().apply {
        reuseAddress = true
        bind(java.net.InetSocketAddress("127.0.0.1", 39482))
        // accept gives up after 20 s if the service never dials, which fails the test instead of
        // hanging it.
        soTimeout = 20_000
    }
    /**
     * Set by castUp when the service's connection is accepted.
     */
    private var daemon: Socket? = null
    private lateinit var daemonIn: DataInputStream
    private lateinit var controller: ServiceController<MiritixSessionService>
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Reads the current value on every use rather than a copy taken once.
     */
    private val state get() = MiritixSessionService.state.value

    @Before
    fun pairedServiceWithTheCarOnline() {
        // Set before the service is created below, so the service starts with the hotspot as its
        // network.
        addHotspotWifi(context)

        // The car registers a pairing code and joins. The phone then approves the code through the
        // signaling client to get the room, epoch and browser.
        edge.registerCode("car-1", "AB12CD")
        car.join()
        assertNotNull(car.peer.await("session.joined"))
        val store = PairingStore(context)
        val approved = EdgeSignalingClient(NoopSignalingListener)
            .approvePairingCode(edge.url, "AB12CD", phoneId = store.getOrCreatePhoneId())!!
        // The pairing is saved before the service is built, so the service starts already paired.
        store.savePairing(approved.roomId, approved.pairEpoch, approved.browserId, approved.browserLabel, edge.url, "")
        // Start id 1 is used here, and later commands use id 2.
        controller = Robolectric.buildService(MiritixSessionService::class.java).create().startCommand(0, 1)
        waitFor("car online") { state.webOnline }
    }

    @After
    fun tearDown() {
        // The service is destroyed before the car and edge are closed, and the daemon socket and
        // port are closed last.
        controller.destroy()
        car.close()
        edge.shutdown()
        daemon?.close()
        daemonPort.close()
    }

    private fun send(intent: Intent) {
        // Re-delivers through the same controller, then idles the main looper so that posted work
        // has run before the caller asserts.
        controller.withIntent(intent).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitFor(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) =
        awaitServiceState(what, timeoutMs, cond)

    /**
     * The UI's start: the request reaches the car (none when the car invited), it accepts, WebRTC
     * connects and the daemon is dialled.
     */
    private fun castUp(requested: Boolean = true) {
        send(Intent(MiritixSessionService.ACTION_START_CAST))
        // Skips other car commands until the cast request arrives; if the 15 s await returns null,
        // !! fails the test.
        if (requested) while (car.peer.await("command", 15_000)!!.getString("cmdType") != NcCmd.CAST_REQUEST) Unit
        waitFor("casting") { state.casting && state.webrtcState == "CONNECTED" }
        // Blocks until the service dials the daemon port, which happens once casting is connected.
        daemon = daemonPort.accept().apply { soTimeout = 15_000 }
        daemonIn = DataInputStream(daemon!!.getInputStream())
    }

    private fun carReceives(cmd: String): JSONObject {
        while (true) {
            // Polls up to 10 s per message and drops control messages that carry other cmds.
            val msg = car.controlMessages.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("car got no $cmd")
            if (msg.optString("cmd") == cmd) return msg
        }
    }

    private fun daemonReceives(cmd: String): JSONObject {
        while (true) {
            // A stream end before the wanted cmd fails the test; other CONTROL_JSON frames are
            // skipped.
            val frame = MiritixProtocol.readLoopbackFrame(daemonIn) ?: throw AssertionError("daemon got no $cmd")
            assertEquals(LoopbackStreamType.CONTROL_JSON, frame.header.streamType)
            val json = JSONObject(String(frame.payload, Charsets.UTF_8))
            if (json.optString("cmd") == cmd) return json
        }
    }

    private fun toDaemonPeer(streamType: Int, payload: ByteArray, flags: Int = 0) {
        daemon!!.getOutputStream().apply {
            // The slot is the low two bits of the stream type, so VIDEO_0 frames arrive as slot 0
            // below.
            write(MiritixProtocol.encodeLoopbackFrame(streamType, payload, flags = flags, slotId = streamType and 0x03))
            flush()
        }
    }

    @Test
    fun startRequestAcceptedByTheCarEndsConnectedAndStopTearsDown() {
        castUp()
        assertFalse(state.castRequestPending)
        // transportPath stays unknown until a path is known, and here it must be a lan- one.
        waitFor("transport path") { state.transportPath != "unknown" }
        assertTrue(state.transportPath, state.transportPath.startsWith("lan-"))

        send(Intent(MiritixSessionService.ACTION_STOP_CAST))
        assertEquals(NcCmd.SESSION_TERMINATE, carReceives(NcCmd.SESSION_TERMINATE).getString("cmd"))
        assertFalse(state.casting)
        assertEquals("IDLE", state.webrtcState)
        // The daemon link is closed with the cast.
        while (MiritixProtocol.readLoopbackFrame(daemonIn) != null) Unit
    }

    @Test
    fun carsInviteIsStartedByTheUserOnTheCarsNegotiation() {
        // The car invites with its own negotiation id.
        car.peer.sendCommand(NcCmd.CAST_INVITE, negotiationId = "car-neg-1")
        waitFor("invite") { state.pendingRemoteCast }
        // No cast request is awaited, because the car made the invite.
        castUp(requested = false)
        assertFalse(state.pendingRemoteCast)
        // The cast uses the car's negotiation id rather than a new one.
        assertEquals("car-neg-1", car.negotiationId)
    }

    @Test
    fun carRequestsForAppsAndNotificationsAreAnswered() {
        // onListenerConnected is called by hand, since nothing binds the listener here.
        val listener = Robolectric.setupService(CastNotificationListenerService::class.java)
        listener.onListenerConnected()
        castUp()

        val chat = ComponentName("com.example.chat", "com.example.chat.Main")
        // Registers a launcher activity, so the apps list has this app first.
        shadowOf(context.packageManager).apply {
            addActivityIfNotPresent(chat)
            addIntentFilterForActivity(chat, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        car.sendControl(JSONObject().put("cmd", NcCmd.APPS_LIST_REQ))
        val apps = carReceives(NcCmd.APPS_LIST_RES).getJSONArray("apps")
        assertEquals("com.example.chat", apps.getJSONObject(0).getString("packageName"))
        // The icon is set after the list is sent and just before the icon request.
        shadowOf(context.packageManager).setApplicationIcon("com.example.chat", ColorDrawable(0xFF2080FF.toInt()))
        car.sendControl(JSONObject().put("cmd", NcCmd.APPS_ICON_REQ).put("packageName", "com.example.chat"))
        val icon = carReceives(NcCmd.APPS_ICON_RES)
        assertEquals("com.example.chat", icon.getString("packageName"))
        // The icon comes back as a base64 PNG data URL.
        assertTrue(icon.getString("dataUrl").startsWith("data:image/png;base64,iVBOR"))

        val posted = Notification.Builder(context, "chat").setContentTitle("张三").setContentText("晚上见").build()
        // Posted with id 7 and post time 1000; the car gets it pushed and can then read it back by
        // its key.
        listener.onNotificationPosted(StatusBarNotification(
            "com.example.chat", "com.example.chat", 7, null, 0, 0, 0, posted, Process.myUserHandle(), 1_000L))
        val key = carReceives(NcCmd.NOTIFICATION_POST).getString("key")
        car.sendControl(JSONObject().put("cmd", NcCmd.NOTIFICATION_LIST_REQ))
        val items = carReceives(NcCmd.NOTIFICATION_LIST_RES).getJSONArray("items")
        assertEquals(key, items.getJSONObject(0).getString("key"))
        assertEquals("晚上见", items.getJSONObject(0).getString("text"))

        car.sendControl(JSONObject().put("cmd", NcCmd.NOTIFICATION_DISMISS).put("keys", org.json.JSONArray().put(key)))
        // The dismiss takes effect later, so the test waits for the listener's active list to
        // empty before asking again.
        waitFor("dismissed") { CastNotificationListenerService.getActiveNotificationsJson().length() == 0 }
        car.sendControl(JSONObject().put("cmd", NcCmd.NOTIFICATION_LIST_REQ))
        assertEquals(0, carReceives(NcCmd.NOTIFICATION_LIST_RES).getJSONArray("items").length())
    }

    @Test
    fun daemonFramesReachTheCarAndTheCarsControlReachesTheDaemon() {
        castUp()
        val h264 = byteArrayOf(0, 0, 0, 1, 0x65, 1, 2, 3)
        toDaemonPeer(LoopbackStreamType.VIDEO_0, h264, LoopbackFlags.KEYFRAME)
        val frame = car.videoFrames.poll(10, TimeUnit.SECONDS)!!
        assertEquals(0, frame.slotIndex)
        assertArrayEquals(h264, frame.h264)

        val telemetry = JSONObject().put("touchAccepted", true).put("slots", org.json.JSONArray()
            .put(JSONObject().put("slot", 0).put("active", true).put("encodeFps", 29.5).put("encodeBitrateBps", 4_000_000)))
        // The one active slot at 29.5 fps and 4,000,000 bps becomes activeSlots 1 and bitrateMbps
        // 4.0 (4,000,000 / 1,000,000); touchAccepted passes through.
        toDaemonPeer(LoopbackStreamType.DAEMON_TELEMETRY, telemetry.toString().toByteArray())
        carReceives(NcCmd.STREAM_TELEMETRY)
        assertEquals(CastLiveMetrics(touchAccepted = true, activeSlots = 1, encodeFps = 29.5, bitrateMbps = 4.0), state.liveMetrics)

        // The car's surface open is passed on to the daemon with its stageId unchanged.
        car.sendControl(JSONObject().put("cmd", NcCmd.SURFACE_OPEN).put("stageId", "stage-1").put("packageName", "com.example.chat"))
        assertEquals("stage-1", daemonReceives(NcCmd.SURFACE_OPEN).getString("stageId"))
    }

    @Test
    fun audioToggleSwitchesTheRouteOnTheDaemon() {
        castUp()
        // At connect the daemon learns the current route (the phone).
        assertEquals("device", daemonReceives(NcCmd.AUDIO_OUTPUT).getString("route"))
        // The toggle sends the car route to the daemon, and the explicit set then returns the
        // route to device.
        send(Intent(MiritixSessionService.ACTION_TOGGLE_AUDIO_ROUTE))
        assertTrue(state.audioToCar)
        assertEquals("car", daemonReceives(NcCmd.AUDIO_OUTPUT).getString("route"))
        send(Intent(MiritixSessionService.ACTION_SET_AUDIO_ROUTE).putExtra("audioToCar", false))
        assertFalse(state.audioToCar)
        assertEquals("device", daemonReceives(NcCmd.AUDIO_OUTPUT).getString("route"))
    }

    /**
     * The phone's Wi-Fi (wlan1) has no address, so it is not on the car's hotspot: the LAN filter
     * drops every candidate, the 10 s LAN watchdog finds no connection and diagnoses it.
     */
    private fun phoneWifiLosesItsAddress() {
        // Replaces the only network's link properties with a wlan1 that has no address, then calls
        // each registered callback with them directly.
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val noAddress = LinkProperties().apply { interfaceName = "wlan1" }
        // single() relies on the fixture having left exactly one network.
        val wifi = cm.allNetworks.single()
        shadowOf(cm).setLinkProperties(wifi, noAddress)
        shadowOf(cm).networkCallbacks.forEach { it.onLinkPropertiesChanged(wifi, noAddress) }
    }

    @Test
    fun failedLanConnectionIsDiagnosedToTheCarAndShown() {
        phoneWifiLosesItsAddress()
        send(Intent(MiritixSessionService.ACTION_START_CAST))
        // The 25 s allows for the 10 s LAN watchdog on top of the time spent connecting.
        waitFor("mismatch", 25_000) { state.networkMismatch != null }
        // Reads car commands until network.mismatch arrives; a null await ends the sequence, and
        // first() then throws.
        val report = generateSequence { car.peer.await("command") }.first { it.getString("cmdType") == "network.mismatch" }
        val payload = report.getJSONObject("payload")
        assertEquals("no_wifi", payload.getString("reason"))
        assertEquals("192.168.43.10", payload.getString("carHostIp"))
        // The report's detail is the same text the state shows as lastError.
        assertEquals(payload.getString("detail"), state.lastError)
        assertFalse(state.casting)
    }

    /**
     * From Home: an attempt that never connects can be stopped there, and a new start asks the car
     * again. Home's service actions reach the service as the platform would deliver them.
     */
    @Test
    fun homeStopsAnAttemptThatNeverConnectsAndStartsAgain() {
        phoneWifiLosesItsAddress()
        // The edge URL is stored as the server config before Home starts.
        PairingStore(context).saveServerConfig(edge.url, "")
        ActivityScenario.launch(MainActivity::class.java).use {
            // Clicks a label, then passes every service start Home asked for to send, since
            // Robolectric only records such starts.
            val tap = { text: String ->
                compose.onNodeWithText(text).performClick()
                generateSequence { shadowOf(context as Application).nextStartedService }.forEach(::send)
            }
            tap("开始投屏")
            waitFor("mismatch", 25_000) { state.networkMismatch != null }
            // The diagnosis does not end the attempt, so WebRTC is still connecting.
            assertEquals("CONNECTING", state.webrtcState)
            tap("停止投屏")
            assertEquals("IDLE", state.webrtcState)
            // Drains the car's inbox so the wait below sees only commands sent after the restart;
            // count() forces the sequence to run.
            generateSequence { car.peer.inbox.poll() }.count()
            tap("开始投屏")
            // The second start sends a new cast request to the car.
            while (car.peer.await("command", 15_000)!!.getString("cmdType") != NcCmd.CAST_REQUEST) Unit
        }
    }

    companion object {
        /** Outside the run's namespace ICE would probe this machine's real interfaces: refuse to start. */
        @BeforeClass
        @JvmStatic
        fun insideTheRunsNamespace() {
            assertTrue("run inside the network namespace of .ci/run (wlan0 192.168.43.10/24)",
                NetworkInterface.getByName("wlan0")?.inetAddresses?.toList().orEmpty().any { it.hostAddress == "192.168.43.10" })
        }
    }
}
