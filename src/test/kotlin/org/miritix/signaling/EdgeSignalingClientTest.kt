/*
 * Checks EdgeSignalingClient end to end against a local EdgeServer that demands passcode pw, with
 * a WebPeer as the car in room-1. The client reports everything through SignalingListener.
 * Recorder turns each callback into one line on a queue, and tests await those lines in the order
 * they expect them, because skipped lines are consumed. pairAndJoin is the shared setup: the car
 * joins, the phone approves the car's code to get an epoch, then connects with that epoch and
 * waits for the join.
 */
package org.miritix.signaling

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.miritix.protocol.NcCmd
import org.miritix.stubs.edge.EdgeServer
import org.miritix.stubs.edge.WebPeer
import org.robolectric.RobolectricTestRunner

/** The app's EdgeSignalingClient and PairingStore against the edge server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class EdgeSignalingClientTest {
    private val server = EdgeServer(passcode = "pw").start()
    private val events = Recorder()
    private val client = EdgeSignalingClient(events)
    private val car = WebPeer(server.url, "room-1", "车机A", code = "AB12CD", passcode = "pw")

    @After
    fun tearDown() {
        client.shutdown()
        car.close()
        server.shutdown()
    }

    private fun carJoins() = assertNotNull(car.connect().await("session.joined"))

    private fun pairAndJoin(): Int {
        carJoins()
        val epoch = client.approvePairingCode(server.url, "AB12CD", "pw", "phone_1")!!.pairEpoch
        client.connect(server.url, "room-1", "pw", "phone_1", epoch)
        // The awaited line includes webOnline=true and the epoch, so this also confirms the car
        // was in the room at join time.
        events.await("joined:room-1:true:$epoch")
        return epoch
    }

    @Test
    fun approveThenSavePairing() {
        carJoins()
        val store = PairingStore(ApplicationProvider.getApplicationContext<Context>())
        // A trailing slash on the URL and a padded lower-case code are still accepted.
        val result = client.approvePairingCode(server.url + "/", " ab12cd", "pw", store.getOrCreatePhoneId())!!
        assertEquals("room-1", result.roomId)
        assertEquals(1, result.pairEpoch)
        assertEquals("车机A", result.browserLabel)
        // The car is told of the new pairing with epoch 1.
        assertEquals(1, car.await("pairing.state")!!.getJSONObject("pairing").getInt("pairEpoch"))
        store.savePairing(result.roomId, result.pairEpoch, result.browserId, result.browserLabel, server.url, "pw")
        val saved = store.loadPairing()!!
        assertEquals("room-1", saved.roomId)
        assertEquals(result.browserId, saved.browserId)
        assertEquals(server.url, saved.serverUrl)
        // 同一车机的每次新配对都会递增 pairEpoch
        assertEquals(2, client.approvePairingCode(server.url, "AB12CD", "pw", store.getOrCreatePhoneId())!!.pairEpoch)
    }

    @Test
    fun wrongPasscodeOrUnknownCodeIsRefused() {
        carJoins()
        // Both refusals come back as null rather than as exceptions.
        assertNull(client.approvePairingCode(server.url, "AB12CD", "wrong"))
        assertNull(client.approvePairingCode(server.url, "ZZ99ZZ", "pw"))
        client.connect(server.url, "room-1", "wrong", "phone_1", 0)
        events.await("error:unauthorized")
        events.await("disconnected:unauthorized")
        // seen consumes events for up to 1.5 s. If none starts with "connected", the client did
        // not retry after the unauthorized close.
        assertFalse(events.seen("connected", 1_500))
    }

    @Test
    fun joinsRoomWithCarPresentAndRelaysCommands() {
        pairAndJoin()
        assertEquals("phone", car.await("peer.online")!!.getString("role"))
        assertTrue(client.sendCommand(NcCmd.CAST_REQUEST, JSONObject().put("x", "1"), "neg-1"))
        val request = car.await("command")!!
        assertEquals(NcCmd.CAST_REQUEST, request.getString("cmdType"))
        assertEquals("neg-1", request.getString("negotiationId"))
        assertTrue(car.sendCommand(NcCmd.CAST_ACCEPT, JSONObject().put("x", "2"), "neg-2"))
        // Recorder writes the payload's x value and the negotiation id, so this line proves both
        // crossed intact.
        events.await("command:${NcCmd.CAST_ACCEPT}:2:neg-2")
        car.close()
        // The car shows up with role web and the label given to WebPeer as its name.
        events.await("offline:web:车机A")
        car.connect()
        events.await("online:web:车机A")
    }

    @Test
    fun unpairedFromEitherSideEndsThePairing() {
        val first = pairAndJoin()
        assertTrue(car.unpair("car_reset"))
        // The event carries the revoked epoch, the car's reason, and web as the side that
        // unpaired.
        events.await("unpaired:$first:car_reset:web")

        val second = client.approvePairingCode(server.url, "AB12CD", "pw", "phone_1")!!.pairEpoch
        assertEquals(first + 1, second)
        assertTrue(client.unpairRoom(server.url, "room-1", second, "pw"))
        assertEquals("phone", car.await("pairing.unpaired")!!.getString("by"))
        // A second unpair of the same epoch is refused.
        assertFalse(client.unpairRoom(server.url, "room-1", second, "pw"))
        // 以已撤销的 pairEpoch 重连：服务端以 4005 关闭，客户端不再重连
        client.connect(server.url, "room-1", "pw", "phone_1", second)
        // This revocation event reports epoch 0, not the revoked epoch.
        events.await("unpaired:0:pairing_revoked:web")
        events.await("disconnected:pairing_revoked")
        assertFalse(events.seen("connected", 1_500))
    }

    @Test
    fun reconnectsAfterServerDropsSocket() {
        pairAndJoin()
        assertTrue(server.dropPeer("room-1", "phone"))
        // The server's drop is reported as service_restart. The client then reconnects and rejoins
        // on its own, with the car still online.
        events.await("disconnected:service_restart")
        events.await("connected:room-1")
        events.await("joined:room-1:true")
    }

    /** Every SignalingListener callback as one line, in order. */
    private class Recorder : SignalingListener {
        /**
         * A LinkedBlockingQueue, so callbacks arriving on other threads can hand events to the
         * polling test thread. log grows only on the test thread and serves as the trace in
         * failure messages.
         */
        private val queue = LinkedBlockingQueue<String>()
        private val log = mutableListOf<String>()

        override fun onSignalingConnected(roomId: String) { queue.add("connected:$roomId") }
        override fun onSignalingDisconnected(reason: String) { queue.add("disconnected:$reason") }
        override fun onPeerOnline(role: String, name: String) { queue.add("online:$role:$name") }
        override fun onPeerOffline(role: String, name: String) { queue.add("offline:$role:$name") }
        override fun onSessionJoined(roomId: String, peerId: String, webOnline: Boolean, pairing: JSONObject?) {
            // A null pairing prints as "null", and a pairing without pairEpoch prints 0 through
            // optInt.
            queue.add("joined:$roomId:$webOnline:${pairing?.optInt("pairEpoch")}")
        }
        override fun onSignalingError(code: String, message: String) { queue.add("error:$code") }
        override fun onPairingUnpaired(pairEpoch: Int, reason: String, by: String) { queue.add("unpaired:$pairEpoch:$reason:$by") }
        override fun onCommandMessage(cmdType: String, payload: JSONObject?, negotiationId: String?) {
            queue.add("command:$cmdType:${payload?.optString("x")}:$negotiationId")
        }
        override fun onSignalMessage(signalType: String, msg: JSONObject) { queue.add("signal:$signalType") }

        /** Waits for the next event starting with [prefix]; events before it are passed over. */
        fun await(prefix: String, timeoutMs: Long = 5_000) {
            if (!seen(prefix, timeoutMs)) fail("no \"$prefix\" event; saw $log")
        }

        /**
         * Each turn polls for the time left before the deadline, logs the event and returns true
         * on the first match. Non-matching events are dropped for good: after [connected:room-1,
         * joined:room-1:true:1], await("joined") consumes both, and a later await("connected")
         * waits for a new event. Once the deadline passes, it returns false without polling again.
         */
        fun seen(prefix: String, timeoutMs: Long): Boolean {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (true) {
                val left = deadline - System.currentTimeMillis()
                val event = (if (left > 0) queue.poll(left, TimeUnit.MILLISECONDS) else null) ?: return false
                log += event
                if (event.startsWith(prefix)) return true
            }
        }
    }
}
