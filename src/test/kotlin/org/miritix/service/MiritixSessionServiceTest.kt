/*
 * Drives MiritixSessionService through Robolectric's ServiceController against a local EdgeServer
 * and a WebPeer playing the car, and asserts on the service's published state. Tests that need a
 * pairing call pair() before starting the service, so the service finds a saved pairing when it is
 * created. Later commands arrive as intents through send. Network steps finish on their own
 * schedule, so they are polled with waitFor. Timed steps are driven by advancing the paused main
 * looper's clock.
 */
package org.miritix.service

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.service.quicksettings.Tile
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.miritix.protocol.NcCmd
import org.miritix.signaling.EdgeSignalingClient
import org.miritix.signaling.PairingStore
import org.miritix.stubs.edge.EdgeServer
import org.miritix.stubs.edge.WebPeer
import org.miritix.ui.NoopSignalingListener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The session service as Robolectric creates it, joined to a room of the edge server stand-in on
 * 127.0.0.1 with the car's signaling peer in it.
 */
@RunWith(org.robolectric.RobolectricTestRunner::class)
class MiritixSessionServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new instance for each test method, so each test gets its own started server
     * and car peer, which tearDown shuts down.
     */
    private val edge = EdgeServer().start()
    private val car = WebPeer(edge.url, "car-1", "车机A", code = "AB12CD")
    private val store = PairingStore(context)
    private var controller: ServiceController<MiritixSessionService>? = null
    /**
     * A getter, so every access re-reads MiritixSessionService.state.value and an assertion sees
     * the newest snapshot, not one captured earlier.
     */
    private val state get() = MiritixSessionService.state.value

    @After
    fun tearDown() {
        // controller stays null if a test never started the service. The service is torn down
        // before the peer and server it talks to.
        controller?.destroy()
        car.close()
        edge.shutdown()
    }

    /** The car joins its room and the phone pairs with its code, as the pairing screen does. */
    private fun pair() {
        assertNotNull(car.connect().await("session.joined"))
        // The phone id used for approval is the one the service later reads from the same store.
        // The !! fails the test at once if the code is refused.
        val approved = EdgeSignalingClient(NoopSignalingListener)
            .approvePairingCode(edge.url, "AB12CD", phoneId = store.getOrCreatePhoneId())!!
        store.savePairing(approved.roomId, approved.pairEpoch, approved.browserId, approved.browserLabel, edge.url, "")
    }

    private fun startService(): MiritixSessionService {
        val c = Robolectric.buildService(MiritixSessionService::class.java).create().startCommand(0, 1)
        controller = c
        return c.get()
    }

    private fun send(action: String) {
        // withIntent swaps the controller's intent and startCommand delivers it. Idling the main
        // looper then runs anything the service posted in response before the caller asserts.
        controller!!.withIntent(Intent(action)).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun waitFor(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) =
        awaitServiceState(what, timeoutMs, cond)

    private fun notificationText(service: MiritixSessionService): String =
        shadowOf(service).lastForegroundNotification.extras.getCharSequence("android.text").toString()

    @Test
    fun joinsPairedRoomAndSeesTheCar() {
        pair()
        val service = startService()
        assertTrue(state.running)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // The join happens off the test thread, so webOnline is polled rather than asserted
        // straight after the start.
        waitFor("car online") { state.webOnline }
        assertTrue(state.paired)
        assertEquals("car-1", state.roomId)
        assertEquals("车机A", state.browserLabel)
        assertEquals(1, state.pairEpoch)
        assertEquals("已连接", state.signalingStatus)
        // The car is told the phone's readiness when they meet.
        val readiness = car.await("command")!!
        assertEquals(NcCmd.DEVICE_READINESS, readiness.getString("cmdType"))
        assertTrue(readiness.getJSONObject("payload").has("readyState"))
    }

    @Test
    fun quickSettingsTileShowsTheRouteAndTogglesItOnTheService() {
        val tile = Robolectric.setupService(AudioRouteTileService::class.java)
        tile.onStartListening()
        // With no service running, the tile reports unavailable and a click starts nothing.
        assertEquals(Tile.STATE_UNAVAILABLE, tile.qsTile.state)
        tile.onClick()
        assertNull(shadowOf(tile.application).nextStartedService)

        startService()
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertEquals("手机/蓝牙播放", tile.qsTile.subtitle)
        tile.onClick()
        // The tile turns active on click before the service has handled the toggle, because
        // Robolectric only records the start intent.
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        val toggle = shadowOf(tile.application).nextStartedService
        assertEquals(MiritixSessionService::class.java.name, toggle.component?.className)
        // Robolectric records started services without delivering them, so the recorded toggle is
        // handed to the running service by hand. Only then does audioToCar flip.
        controller!!.withIntent(toggle).startCommand(0, 2)
        assertTrue(state.audioToCar)
        tile.onStartListening()
        assertEquals("车机/网页播放", tile.qsTile.subtitle)
    }

    @Test
    fun unpairedByTheCarClearsThePairing() {
        pair()
        startService()
        waitFor("car online") { state.webOnline }
        assertTrue(car.unpair())
        waitFor("unpaired") { !state.paired }
        assertNull(store.loadPairing())
        assertEquals("", state.roomId)
        assertNotNull(state.lastError)
    }

    @Test
    fun startWithTheCarOfflineOrUnpairedSendsNoRequest() {
        startService()
        // Without a pairing, the start is refused locally: nothing is pending and lastError asks
        // for pairing.
        send(MiritixSessionService.ACTION_START_CAST)
        assertFalse(state.castRequestPending)
        assertEquals("尚未配对车机，请先扫码配对", state.lastError)

        pair()
        car.close()
        // The car has left, and ACTION_PAIRING_CHANGED makes the service join with the new
        // pairing. It ends up connected and paired while the car is offline, so the second refusal
        // is for an offline car.
        send(MiritixSessionService.ACTION_PAIRING_CHANGED)
        waitFor("joined") { state.signalingStatus == "已连接" && state.paired }
        send(MiritixSessionService.ACTION_START_CAST)
        assertFalse(state.castRequestPending)
        assertTrue(state.lastError!!.contains("不在线"))
    }

    @Test
    fun backgroundCountdownReachesStandbyAndForegroundRejoins() {
        pair()
        store.setBackgroundMinutes(1)
        val service = startService()
        waitFor("car online") { state.webOnline }
        send(MiritixSessionService.ACTION_APP_BACKGROUND)
        assertEquals("应用已在后台，1 分钟后进入待机", notificationText(service))
        // Advances virtual time 61 s, one second past the one-minute countdown, so the standby
        // timer runs with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(state.backgroundStandby)
        assertFalse(state.webOnline)
        // The phone left the room.
        assertEquals("phone", car.await("peer.offline")!!.getString("role"))

        send(MiritixSessionService.ACTION_APP_FOREGROUND)
        assertFalse(state.backgroundStandby)
        waitFor("rejoined") { state.webOnline }
    }

    @Test
    fun foregroundCancelsTheCountdown() {
        pair()
        store.setBackgroundMinutes(1)
        startService()
        waitFor("car online") { state.webOnline }
        send(MiritixSessionService.ACTION_APP_BACKGROUND)
        send(MiritixSessionService.ACTION_APP_FOREGROUND)
        // Two virtual minutes is twice the countdown, so a timer left running would have fired.
        // Staying online shows that foreground cancelled it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertFalse(state.backgroundStandby)
        assertTrue(state.webOnline)
    }
}
