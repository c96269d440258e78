/*
 * Runs the real DisplayHostDaemon.main under Robolectric and talks to it as a client over a
 * loopback TCP socket. Requests go out as CONTROL_JSON frames built by
 * MiritixProtocol.encodeLoopbackFrame, and replies come back through readLoopbackFrame. The
 * companion's flag starts the daemon at most once. Each test opens a fresh socket in connect and
 * half-closes it in disconnect. next skips frames of other stream types, so periodic telemetry
 * does not disturb the assertions. The tests cover the virtual display lifecycle, pointer scaling
 * and injection through a proxied input service, screen power acknowledgements, and audio capture
 * through shadowed AudioRecord and MediaCodec.
 */
package org.miritix.daemon

import android.content.Context
import android.hardware.display.DisplayManager
import android.hardware.input.IInputManager
import android.media.MediaFormat
import android.os.Looper
import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import java.io.DataInputStream
import java.lang.reflect.Proxy
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.miritix.protocol.LoopbackFlags
import org.miritix.protocol.LoopbackStreamType
import org.miritix.protocol.MiritixProtocol
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

/** Drives DisplayHostDaemon.main over 127.0.0.1:39482 with NC loopback frames, as the session service does. */
@RunWith(RobolectricTestRunner::class)
class DisplayHostDaemonTest {
    private lateinit var socket: Socket
    private lateinit var input: DataInputStream

    @Before
    fun connect() {
        startDaemon()
        // The listener may not be up yet, so the connect is retried up to 100 times with 50 ms
        // pauses, about 5 s in all. If every attempt fails, firstNotNullOf throws.
        socket = (1..100).firstNotNullOf {
            runCatching { Socket("127.0.0.1", DisplayHostDaemon.DAEMON_PORT) }.onFailure { Thread.sleep(50) }.getOrNull()
        }
        // The 15 s read timeout makes a frame that never arrives fail the test instead of hanging
        // it.
        socket.soTimeout = 15_000
        input = DataInputStream(socket.getInputStream())
    }

    @After
    fun disconnect() {
        // Clears the audio source provider so the fake source from the audio test does not carry
        // into later tests.
        ShadowAudioRecord.clearSource()
        // Half-closing ends the daemon's client loop; it closes the socket once it has cleaned up.
        socket.shutdownOutput()
        // Reading to end of stream waits until the daemon has closed its side. Any error during
        // the read, such as a timeout, is ignored.
        runCatching { while (input.read() >= 0) Unit }
        socket.close()
    }

    private fun send(vararg fields: Pair<String, Any>) {
        // The pairs become one JSON object. For example, send("cmd" to "x") writes {"cmd":"x"} as
        // a CONTROL_JSON frame.
        val json = JSONObject(fields.toMap()).toString().toByteArray()
        socket.getOutputStream().write(MiritixProtocol.encodeLoopbackFrame(LoopbackStreamType.CONTROL_JSON, json))
    }

    private fun next(streamType: Int): MiritixProtocol.LoopbackFrame {
        while (true) {
            // A null frame means the stream ended, and the !! then fails the test.
            val frame = MiritixProtocol.readLoopbackFrame(input)!!
            if (frame.header.streamType == streamType) return frame
        }
    }

    private fun nextJson(streamType: Int) = JSONObject(String(next(streamType).payload))

    /**
     * Reads the active flag of the first entry in the telemetry's slots array.
     */
    private fun slot0Active(telemetry: JSONObject) = telemetry.getJSONArray("slots").getJSONObject(0).getBoolean("active")

    /** Reads telemetry until slot 0 shows [active]: an idle one (every ~5 s) may still come first. */
    private fun awaitSlot0(active: Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        // Mismatching telemetry is skipped. The assertion fails once 15 s pass without a match.
        while (slot0Active(nextJson(LoopbackStreamType.DAEMON_TELEMETRY)) != active) assertTrue(System.currentTimeMillis() < deadline)
    }

    private fun openMaps() = send(
        "cmd" to "surface.open", "stageId" to "stage-0", "packageName" to "com.example.maps", "width" to 576, "height" to 1280,
    )

    @Test
    fun surfaceOpenActivatesSlotOnVirtualDisplayAndCloseFreesIt() {
        val displayManager = ApplicationProvider.getApplicationContext<Context>().getSystemService(DisplayManager::class.java)!!
        val displaysBefore = displayManager.displays.size

        openMaps()
        awaitSlot0(active = true)
        // Opening the surface adds exactly one display, and closing it removes that display again.
        assertEquals(displaysBefore + 1, displayManager.displays.size)

        send("cmd" to "surface.close", "stageId" to "stage-0")
        awaitSlot0(active = false)
        assertEquals(displaysBefore, displayManager.displays.size)
    }

    @Test
    fun pointerIsInjectedAtDisplayCoordinates() {
        // The device's input service: it records what the daemon injects and accepts it.
        val injected = LinkedBlockingQueue<MotionEvent>()
        // A dynamic proxy implements IInputManager. Only injectInputEvent is recorded, using a
        // copy made by MotionEvent.obtain, and the call returns the queue's add result. Every
        // other method returns null.
        val inputService = Proxy.newProxyInstance(IInputManager::class.java.classLoader, arrayOf(IInputManager::class.java)) { _, method, args ->
            if (method.name == "injectInputEvent") injected.add(MotionEvent.obtain(args[0] as MotionEvent)) else null
        } as IInputManager
        ShadowServiceManager.addBinderService(Context.INPUT_SERVICE, IInputManager::class.java, inputService)

        openMaps()
        // The car shows the 576x1280 display in a 288x640 viewport.
        send("cmd" to "input.pointer", "stageId" to "stage-0", "action" to "down", "x" to 100, "y" to 200, "viewportW" to 288, "viewportH" to 640)

        // Each axis is scaled from the viewport to the display: x is 100 × 576 / 288 = 200 and y
        // is 200 × 1280 / 640 = 400.
        val down = injected.poll(10, TimeUnit.SECONDS)!!
        assertEquals(MotionEvent.ACTION_DOWN, down.action)
        assertEquals(200f, down.x, 0.01f)
        assertEquals(400f, down.y, 0.01f)
        var telemetry: JSONObject
        // Telemetry without a touchAccepted field is skipped until one that reports the touch
        // arrives.
        do telemetry = nextJson(LoopbackStreamType.DAEMON_TELEMETRY) while (!telemetry.has("touchAccepted"))
        assertTrue(telemetry.getBoolean("touchAccepted"))
    }

    @Test
    fun screenPowerOffAndOnAreAcknowledged() {
        openMaps()
        // The acknowledgement comes back as CONTROL_JSON, not as telemetry.
        send("cmd" to "device.screenPower", "poweredOn" to false)
        val off = nextJson(LoopbackStreamType.CONTROL_JSON)
        assertEquals("device.screenPowerAck", off.getString("cmd"))
        assertFalse(off.getBoolean("poweredOn"))
        // No panel power control here: the blank is not applied and its screen lock is let go.
        assertFalse(off.getBoolean("applied"))
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)

        send("cmd" to "device.screenPower", "poweredOn" to true)
        val on = nextJson(LoopbackStreamType.CONTROL_JSON)
        assertEquals("device.screenPowerAck", on.getString("cmd"))
        assertTrue(on.getBoolean("poweredOn"))
    }

    @Test
    fun playedAudioArrivesAsOpusFramesAfterSkippedSilence() {
        // The encoder stands in for Opus: each 20 ms PCM frame becomes a 64-byte packet.
        ShadowMediaCodec.addEncoder(
            MediaFormat.MIMETYPE_AUDIO_OPUS,
            ShadowMediaCodec.CodecConfig(4096, 4096) { pcm, opus -> repeat(64) { opus.put(pcm.get()) } },
        )
        // The submix plays three silent frames, five audible ones, then silence, in real time.
        var reads = 0
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                    Thread.sleep(20)
                    // The post-increment makes reads 0 to 2 silent, reads 3 to 7 audible at level
                    // 0x40, and every later read silent.
                    val level: Byte = if (reads++ in 3 until 8) 0x40 else 0
                    audioData.fill(level, offsetInBytes, offsetInBytes + sizeInBytes)
                    return sizeInBytes
                }
            }
        }

        // Routing audio output to the car starts the capture that the fake source feeds.
        send("cmd" to "audio.output", "route" to "car")

        // Silent frames are not sent. The first five audio frames are therefore the five audible
        // reads.
        val frames = List(5) { next(LoopbackStreamType.AUDIO_OPUS) }
        assertEquals(LoopbackFlags.SILENCE_RESUME, frames[0].header.flags)
        assertTrue(frames.drop(1).all { it.header.flags == LoopbackFlags.NONE })
        // The skipped silence keeps its place in time: three 20 ms frames.
        assertEquals(listOf(60_000L, 80_000L, 100_000L, 120_000L, 140_000L), frames.map { it.header.ptsUs })
        // The fake encoder copies 64 PCM bytes into each packet, so every payload is 64 bytes.
        assertTrue(frames.all { it.payload.size == 64 })
    }

    private companion object {
        var started = false

        /**
         * Starts main once on its own thread. app_process starts without a main looper, which
         * main prepares, so Robolectric's is set aside until main has prepared its own.
         */
        fun startDaemon() {
            if (started) return
            started = true
            val robolectricMainLooper = Looper.getMainLooper()
            // Clearing sMainLooper lets main prepare its own main looper instead of finding
            // Robolectric's already set.
            ReflectionHelpers.setStaticField(Looper::class.java, "sMainLooper", null)
            // The thread is a daemon thread, so the never-ending main does not keep the JVM alive.
            Thread({ DisplayHostDaemon.main(arrayOf()) }, "daemon-main").apply { isDaemon = true }.start()
            val deadline = System.currentTimeMillis() + 10_000
            // Polls every 5 ms, for up to 10 s, until main has stored its looper.
            while (ReflectionHelpers.getStaticField<Looper?>(Looper::class.java, "sMainLooper") == null &&
                System.currentTimeMillis() < deadline) Thread.sleep(5)
            // Restores Robolectric's looper for the test code. The daemon thread keeps the looper
            // it prepared for itself.
            ReflectionHelpers.setStaticField(Looper::class.java, "sMainLooper", robolectricMainLooper)
        }
    }
}
