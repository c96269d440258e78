/*
 * Drives WebRtcCastManager against a CarBrowser through an EdgeServer in one room, checking that
 * control JSON, chunked video and Opus audio reach the car, that an off-subnet candidate is
 * dropped and that an ICE restart keeps the session. Before each test the car joins first and then
 * the phone's EdgeSignalingClient connects; its listener hands the car's answers and candidates to
 * the manager. The manager's callbacks become "kind:value" strings in events and control JSON in
 * phoneControl. awaitEvent takes events off that queue, so a test clears it when only later events
 * should count.
 */
package org.miritix.webrtc

import android.content.Context
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import java.net.NetworkInterface
import java.util.concurrent.LinkedBlockingQueue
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
import org.junit.Test
import org.junit.runner.RunWith
import org.miritix.network.addHotspotWifi
import org.miritix.network.DiagLogEntry
import org.miritix.network.DiagnosticLogStore
import org.miritix.network.HotspotNetworkGuard
import org.miritix.network.NetworkMismatchDiagnosis
import org.miritix.protocol.NcCmd
import org.miritix.signaling.EdgeSignalingClient
import org.miritix.signaling.SignalingListener
import org.miritix.stubs.car.CarBrowser
import org.miritix.stubs.edge.EdgeServer
import org.robolectric.RobolectricTestRunner

/**
 * The phone's WebRTC session with the car stand-in through the edge server stand-in. The run puts
 * the tests in a network namespace whose wlan0 carries 192.168.43.10/24 (see .ci/run); the
 * ConnectivityManager shadow reports the same link as the hotspot Wi-Fi.
 */
@RunWith(RobolectricTestRunner::class)
class WebRtcCastManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Started when the instance is built; JUnit builds one instance per test, and tearDown shuts
     * each one down.
     */
    private val edge = EdgeServer().start()
    private val car = CarBrowser(edge.url, ROOM)
    /**
     * Filled from both listeners; each event is taken out once by awaitEvent.
     */
    private val events = LinkedBlockingQueue<String>()
    private val phoneControl = LinkedBlockingQueue<JSONObject>()
    private lateinit var signaling: EdgeSignalingClient
    /**
     * Assigned after signaling, though the signaling listener calls it; answers and candidates
     * only arrive after connect, which runs once both exist.
     */
    private lateinit var manager: WebRtcCastManager

    @Before
    fun hotspotWifiAndSignaling() {
        // Runs before HotspotNetworkGuard and the manager are built, so they see the hotspot link
        // described in the class comment.
        addHotspotWifi(context)

        // As the session service joins them: answers and candidates of the car go to the manager.
        signaling = EdgeSignalingClient(object : SignalingListener {
            override fun onSignalingConnected(roomId: String) = Unit
            override fun onSignalingDisconnected(reason: String) = Unit
            override fun onPeerOnline(role: String, name: String) = Unit
            override fun onPeerOffline(role: String, name: String) = Unit
            override fun onSessionJoined(roomId: String, peerId: String, webOnline: Boolean, pairing: JSONObject?) {
                // Setup waits for webOnline true, which holds because the car joined first.
                events.add("joined:$webOnline")
            }
            override fun onCommandMessage(cmdType: String, payload: JSONObject?, negotiationId: String?) = Unit
            override fun onSignalMessage(signalType: String, msg: JSONObject) {
                // optString gives an empty string for a missing key, so an absent negotiationId
                // reaches the manager as null.
                val negotiationId = msg.optString("negotiationId").ifEmpty { null }
                when (signalType) {
                    "answer" -> manager.handleRemoteAnswer(msg.getString("sdp"), negotiationId)
                    "candidate" -> manager.addRemoteCandidate(
                        msg.optString("sdpMid").ifEmpty { null }, msg.optInt("sdpMLineIndex"), msg.getString("candidate"), negotiationId)
                }
            }
        })
        manager = WebRtcCastManager(context, signaling, HotspotNetworkGuard(context), object : WebRtcCastListener {
            override fun onConnectionState(state: String) { events.add("state:$state") }
            override fun onDataPlaneFailed(reason: String) { events.add("failed:$reason") }
            override fun onNegotiationFailed(reason: String) { events.add("negotiationFailed:$reason") }
            override fun onTransportPathChanged(path: String) { events.add("path:$path") }
            override fun onNetworkMismatch(diagnosis: NetworkMismatchDiagnosis) { events.add("mismatch:${diagnosis.reason}") }
            override fun onRequestKeyFrame(slotIndex: Int) { events.add("keyFrame:$slotIndex") }
            override fun onControlMessage(json: JSONObject) { phoneControl.add(json) }
        })
        // The car's session.joined is awaited before the phone connects, so the phone's join sees
        // the car online and reports joined:true.
        car.join()
        assertNotNull(car.peer.await("session.joined", 5_000))
        signaling.connect(edge.url, ROOM)
        awaitEvent("joined:true")
    }

    @After
    fun tearDown() {
        // The manager closes before signaling, car and edge server, which it uses.
        manager.shutdown()
        signaling.shutdown()
        car.close()
        edge.shutdown()
    }

    @Test
    fun castSessionCarriesControlVideoAndAudioToTheCar() {
        // The org.webrtc classes are the stand-in's, not the Android AAR's.
        val pcClass = org.webrtc.PeerConnection::class.java
        // Fails unless PeerConnection was loaded from the test classes directory.
        assertTrue(pcClass.classLoader.getResource("org/webrtc/PeerConnection.class")!!.path.contains("/target/test-classes/"))

        // The car's answer comes back through onSignalMessage to handleRemoteAnswer with neg-1.
        manager.startOffer(negotiationId = "neg-1")
        // The path may be probed before or after the channels open.
        awaitEvent("state:CONNECTED", "path:lan-udp")
        assertEquals("lan-udp", manager.transportPath)
        assertTrue(manager.isTransportHealthy())

        // Control JSON both ways; the phone announces readiness first.
        assertEquals(NcCmd.LAN_SIGNAL, car.controlMessages.poll(10, TimeUnit.SECONDS)!!.getString("cmd"))
        assertTrue(manager.sendControlJson(JSONObject().put("cmd", NcCmd.APPS_LIST_RES).put("apps", "[]")))
        assertEquals(NcCmd.APPS_LIST_RES, car.controlMessages.poll(10, TimeUnit.SECONDS)!!.getString("cmd"))
        assertTrue(car.sendControl(JSONObject().put("cmd", NcCmd.STREAM_QUALITY).put("level", "high")))
        assertEquals("high", phoneControl.poll(10, TimeUnit.SECONDS)!!.getString("level"))

        // An IDR of three chunks on slot 1 and an Opus packet arrive whole.
        val h264 = ByteArray(10_000) { (it * 31).toByte() }
        // Slot 1, frame sequence 7, pts 123,456 and flags 1; the car must report these same four
        // values.
        manager.sendVideoFrame(1, 7, 123_456L, 1, h264)
        val frame = car.videoFrames.poll(10, TimeUnit.SECONDS)!!
        assertEquals("1/7/123456/1", "${frame.slotIndex}/${frame.frameSeq}/${frame.ptsUs}/${frame.flags}")
        assertArrayEquals(h264, frame.h264)
        val opus = ByteArray(160) { it.toByte() }
        // Sequence 42, pts 20,000, flags 0.
        manager.sendAudioPacket(42, 20_000L, 0, opus)
        val packet = car.audioPackets.poll(10, TimeUnit.SECONDS)!!
        assertEquals(42, packet.audioSeq)
        assertArrayEquals(opus, packet.payload)
    }

    @Test
    fun offSubnetCandidateIsDroppedAndIceRestartKeepsTheSession() {
        manager.startOffer(negotiationId = "neg-1")
        awaitEvent("state:CONNECTED")

        // 203.0.113.9 is neither on the hotspot's /24 nor private: ICE never sees it.
        car.peer.send(JSONObject().put("type", "candidate").put("sdpMid", "0").put("sdpMLineIndex", 0)
            .put("candidate", "candidate:9 1 udp 2122260223 203.0.113.9 40000 typ host generation 0").put("negotiationId", "neg-1"))
        // The drop is logged at warn level with the host in its data.
        val dropped = awaitLog { it.msg == "drop remote cand" && it.data?.get("host") == "203.0.113.9" }
        assertEquals("warn", dropped.level)
        // No other remote-candidate entry names that host, so the candidate was neither added nor
        // handled in another way.
        assertFalse(DiagnosticLogStore.entries.value.any { it.msg.endsWith("remote cand") && it.msg != "drop remote cand" && it.data?.get("host") == "203.0.113.9" })

        // The restart is answered on the car's same peer connection and the channels keep working.
        events.clear()
        manager.startOffer(iceRestart = true, negotiationId = "neg-2")
        val deadline = System.currentTimeMillis() + 10_000
        // answered counts the car's answers; 2 means the restart offer got its own answer.
        while (car.answered.get() < 2 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(2, car.answered.get())
        assertTrue(manager.hasNegotiation("neg-2"))
        assertTrue(manager.sendControlJson(JSONObject().put("cmd", NcCmd.DEVICE_READINESS)))
        // Skips earlier control messages such as LAN_SIGNAL; a 10 s poll timeout ends the
        // sequence, and first then throws.
        val afterRestart = generateSequence { car.controlMessages.poll(10, TimeUnit.SECONDS) }.first { it.getString("cmd") == NcCmd.DEVICE_READINESS }
        assertNotNull(afterRestart)
        assertTrue(manager.isTransportHealthy())
        assertFalse("a restart must not start a new session", events.contains("path:unknown"))
    }

    /**
     * Waits until every expected event has been seen, in any order, under one 10 s deadline for
     * all of them. Events are consumed as read, including unrelated ones, which are lost to later
     * calls. For example, with CONNECTED and lan-udp expected and the queue giving path:lan-udp,
     * state:CHECKING, state:CONNECTED, it returns after the third event.
     */
    private fun awaitEvent(vararg expected: String) {
        val deadline = System.currentTimeMillis() + 10_000
        val seen = mutableListOf<String>()
        while (!seen.containsAll(expected.asList())) {
            val left = deadline - System.currentTimeMillis()
            // Once the deadline has passed it stops without waiting, so the error lists what was
            // seen.
            val event = if (left > 0) events.poll(left, TimeUnit.MILLISECONDS) else null
            if (event == null) throw AssertionError("no ${expected.asList()} within 10 s; saw $seen")
            seen.add(event)
        }
    }

    /**
     * Polls every 50 ms and matches against the store's entries as they stand, not only those
     * logged after the call.
     */
    private fun awaitLog(match: (DiagLogEntry) -> Boolean): DiagLogEntry {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            DiagnosticLogStore.entries.value.firstOrNull(match)?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no matching log entry")
    }

    companion object {
        /**
         * One room for both the car and the phone, so the edge server pairs them.
         */
        private const val ROOM = "room-cast"

        /** Outside the run's namespace ICE would probe this machine's real interfaces: refuse to start. */
        @JvmStatic
        @BeforeClass
        fun insideTheRunsNetworkNamespace() {
            // A missing wlan0 gives null, which orEmpty turns into a failure rather than an
            // exception.
            assertTrue("run inside the network namespace of .ci/run (wlan0 192.168.43.10/24)",
                NetworkInterface.getByName("wlan0")?.inetAddresses?.toList().orEmpty().any { it.hostAddress == "192.168.43.10" })
        }
    }
}
