/*
 * Runs a loopback-only TCP server that serves one client connection at a time and turns the JSON
 * control frames it reads into actions on virtual display sessions: opening, resizing, closing,
 * relaunching and hiding slots, injecting touch, key and text input, switching audio capture and
 * driving panel power. Outbound video, audio, telemetry and control replies all go through one
 * DaemonOutboundScheduler per connection, which a dedicated writer thread drains onto the socket.
 * A one-second telemetry task on a separate thread reports encoder and audio stats, checks
 * app-requested orientation and refreshes power-save protection for the packages being cast.
 * Sessions, caches and whitelist bookkeeping live in this object and are shared by the reader,
 * writer, telemetry, display-listener and executor threads. When a connection ends, its resources
 * are torn down in a fixed order, and a daemon.shutdown command also ends the process.
 */
package org.miritix.daemon

import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Display
import android.view.MotionEvent
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import kotlin.system.exitProcess
import org.miritix.protocol.LoopbackStreamType
import org.miritix.protocol.MiritixProtocol
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton whose fields outlive any single connection; the executors persist for the whole
 * process, while sessions, caches and touch state are cleared in each connection's teardown.
 */
object DisplayHostDaemon {
    private const val TAG = "DisplayHostDaemon"

    /**
     * Seeds currentBitrateBps; a global stream.quality command can later replace it with a value
     * clamped to 400_000..10_000_000.
     */
    private const val DEFAULT_BITRATE_BPS = 5_000_000

    /**
     * Seeds currentMaxFps; global stream.quality updates clamp it to 15..60.
     */
    private const val DEFAULT_MAX_FPS = 60
    const val DAEMON_PORT = 39482
    /**
     * Period of the telemetry task, which also paces panel lease expiry, orientation checks and
     * protection refreshes.
     */
    private const val TELEMETRY_INTERVAL_MS = 1000L
    /**
     * Applies only to cached sizes for Display.DEFAULT_DISPLAY; cached sizes for other display ids
     * are reused until explicitly invalidated.
     */
    private const val DISPLAY_ZERO_SIZE_CACHE_TTL_MS = 2_000L

    /**
     * Runs text injection off the reader thread; a single thread keeps queued text in arrival
     * order.
     */
    private val textInputExecutor = java.util.concurrent.Executors.newSingleThreadExecutor { r ->
        Thread(r, "daemon-text-input").apply { isDaemon = true }
    }

    /**
     * One thread means at most one synthesized swipe or scroll runs at a time; a new gesture
     * cancels the previous one through cancelActiveGesture.
     */
    private val gestureExecutor = java.util.concurrent.Executors.newSingleThreadExecutor { r ->
        Thread(r, "daemon-gesture").apply { isDaemon = true }
    }

    /**
     * Whitelist add and remove work runs here in submission order, so a release queued after a
     * protect for the same package sees the protect's bookkeeping.
     */
    private val appKeepAliveExecutor = java.util.concurrent.Executors.newSingleThreadExecutor { r ->
        Thread(r, "daemon-app-keepalive").apply { isDaemon = true }
    }

    /**
     * Daemon threads, so the telemetry thread does not keep the JVM alive on its own.
     */
    private val telemetryExecutor = java.util.concurrent.Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "daemon-telemetry").apply { isDaemon = true }
    }

    /**
     * Handle of the running synthetic gesture, cancelled with interruption when a new touch or
     * gesture starts or the connection ends.
     */
    @Volatile
    private var activeGestureFuture: java.util.concurrent.Future<*>? = null

    /**
     * Packages this daemon itself added to the power-save whitelist; only these are removed again
     * on release or teardown.
     */
    private val daemonManagedWhitelistPackages = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    /**
     * Packages found already whitelisted; they are tracked only to skip the status lookup and are
     * never removed from the whitelist.
     */
    private val preExistingWhitelistPackages = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    /**
     * Default bitrate for newly opened slots; written by the reader thread and read by any thread,
     * hence volatile.
     */
    @Volatile
    private var currentBitrateBps: Int = DEFAULT_BITRATE_BPS

    /**
     * Default frame-rate cap for newly opened slots, used when surface.open carries no maxFps.
     */
    @Volatile
    private var currentMaxFps: Int = DEFAULT_MAX_FPS

    /**
     * Panel lease callbacks: acquire takes a shell screen-dim wake lock without waking the device
     * and reports whether it is held, power switches the physical screen, and release drops the
     * lock and clears screenLock.
     */
    private val panel = PanelLease(
        now = { android.os.SystemClock.elapsedRealtime() },
        acquire = {
            screenLock = HiddenApi.acquireShellScreenDimWakeLock(acquireCausesWakeup = false)
            screenLock?.isHeld == true
        },
        power = { on -> HiddenApi.setPhysicalScreenPower(on) },
        release = {
            HiddenApi.releaseShellWakeLock(screenLock)
            screenLock = null
        }
    )

    /**
     * Reports the outcome of a panel power change to the client as a device.screenPowerAck control
     * message; applied carries the Boolean produced by the panel call.
     */
    private fun sendPowerAck(scheduler: DaemonOutboundScheduler, poweredOn: Boolean, applied: Boolean) {
        val payload = JSONObject().apply {
            put("cmd", "device.screenPowerAck")
            put("poweredOn", poweredOn)
            put("applied", applied)
        }.toString().toByteArray(Charsets.UTF_8)
        scheduler.enqueueControlOrTelemetry(LoopbackStreamType.CONTROL_JSON, payload)
    }

    /**
     * Set by the reader thread on daemon.shutdown and polled by the accept loop in main, so it
     * must be volatile.
     */
    @Volatile
    private var shutdownRequested = false

    /**
     * Kept so daemon.shutdown can close the listening socket and unblock the pending accept in
     * main.
     */
    @Volatile
    private var serverSocket: ServerSocket? = null

    /**
     * Written and cleared only inside the panel lease callbacks above.
     */
    private var screenLock: android.os.PowerManager.WakeLock? = null

    /**
     * Active sessions keyed by stage id; MiritixProtocol maps each stage id to the slot index used
     * on the wire.
     */
    private val sessions = java.util.concurrent.ConcurrentHashMap<String, VirtualDisplaySession>()

    /**
     * Result of the last injected touch-down; null means none since the connection started or
     * since the last session closed, and telemetry omits the field while it is null.
     */
    @Volatile
    private var touchAccepted: Boolean? = null

    /**
     * Tracks each stage's current and app-requested orientation so checkVirtualDisplayOrientations
     * reports only real changes.
     */
    private val orientationTracker = OrientationTransitionTracker()

    /**
     * Uptime of the latest touch-down per stage, reused as downTime for later move and up events
     * so they form one gesture.
     */
    private val touchDownTimes = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /**
     * Logical display sizes keyed by display id, used to map pointer coordinates without querying
     * the display on every event.
     */
    private val displaySizeCache = java.util.concurrent.ConcurrentHashMap<Int, CachedDisplaySize>()

    private data class CachedDisplaySize(val width: Int, val height: Int, val fetchedAtMs: Long)

    /**
     * Startup order: prepare the main looper, install the restore hook, whitelist the app and
     * shell, then bind and serve clients until shutdown is requested.
     */
    @JvmStatic
    fun main(args: Array<String>) {
        android.os.Looper.prepareMainLooper()
        Log.i(TAG, "Starting DisplayHostDaemon on 127.0.0.1:$DAEMON_PORT")
        // The hook runs on JVM shutdown, including the exitProcess(0) below, and restores the
        // panel and removes daemon-added whitelist entries; runCatching keeps a registration
        // failure from aborting startup.
        runCatching { Runtime.getRuntime().addShutdownHook(Thread({ panel.restore(); releaseAllManagedPackageProtectionsSync() }, "daemon-screen-restore-hook")) }
        // Each protection call is wrapped so a failing one cannot stop the daemon from starting;
        // the same calls are repeated for every client in handleClient.
        runCatching { HiddenApi.addPowerSaveWhitelistApp("org.miritix") }
        runCatching { HiddenApi.addPowerSaveWhitelistApp("com.android.shell") }
        runCatching {
            HiddenApi.allowNotificationListener(NOTIFICATION_LISTENER_COMPONENT)
        }
        // reuseAddress is set before bind so a restarted daemon can rebind the fixed port while an
        // old socket lingers; the backlog is 5.
        val server = ServerSocket()
        server.reuseAddress = true
        server.bind(java.net.InetSocketAddress(java.net.InetAddress.getByName("127.0.0.1"), DAEMON_PORT), 5)
        serverSocket = server
        Log.i(TAG, "DisplayHostDaemon listening on 127.0.0.1:$DAEMON_PORT")
        // handleClient blocks until its client disconnects, so clients are served strictly one
        // after another and later ones wait in the backlog.
        while (!shutdownRequested) {
            try {
                val client = server.accept()
                client.tcpNoDelay = true
                // A larger send buffer suits the bulk video stream; the receive side carries
                // mostly small control frames.
                client.sendBufferSize = 512 * 1024
                client.receiveBufferSize = 128 * 1024
                handleClient(client)
            } catch (t: Throwable) {
                // Closing the server socket on shutdown makes accept throw; that expected error is
                // not logged.
                if (!shutdownRequested) {
                    Log.e(TAG, "accept error: ${t.message}")
                }
            }
        }
        // Close errors are ignored because the process is about to exit anyway.
        runCatching { server.close() }
        Log.i(TAG, "DisplayHostDaemon exiting cleanly on shutdown request")
        exitProcess(0)
    }

    /**
     * Serves one client until its stream ends, a read or parse error occurs, or daemon.shutdown
     * arrives; the finally block always runs onLoopExit to tear down everything this connection
     * started.
     */
    private fun handleClient(client: Socket) {
        Log.i(TAG, "Session service connected via loopback TCP")
        runCatching { HiddenApi.addPowerSaveWhitelistApp("org.miritix") }
        runCatching { HiddenApi.addPowerSaveWhitelistApp("com.android.shell") }
        runCatching { HiddenApi.allowNotificationListener(NOTIFICATION_LISTENER_COMPONENT) }
        // Partial wake lock held for the lifetime of the connection and released in onLoopExit; it
        // is null if acquisition fails, and the connection proceeds without it.
        val daemonWakeLock = runCatching {
            HiddenApi.acquireShellPartialWakeLock("miritix:daemon_wakelock")
        }.getOrNull()
        // Each new connection starts without a known touch-injection result.
        touchAccepted = null
        // Shared stop flag for this connection: the reader, writer, telemetry task and audio
        // callback all check it, and any of them may clear it.
        val running = AtomicBoolean(true)
        val out = BufferedOutputStream(client.outputStream, 64 * 1024)
        val inp = DataInputStream(BufferedInputStream(client.inputStream, 64 * 1024))
        // Bounded outbound queues, with 16 audio frames and 16 video frames per slot;
        // onRequestKeyFrame maps the slot index back to a stage id and asks that session for a key
        // frame, doing nothing if no session is registered.
        val outbound = DaemonOutboundScheduler(
            maxAudioQueue = 16,
            maxVideoQueuePerSlot = 16,
            onRequestKeyFrame = { slotId ->
                sessions[MiritixProtocol.slotIndexToStageId(slotId)]?.requestKeyFrame()
                Unit
            },
            onDropWarning = { slotId, daemonDrops ->
                Log.w(TAG, "Video slot $slotId queue overflow; awaiting IDR (daemonDrops=$daemonDrops)")
            },
        )
        // Drains the scheduler onto the socket; each frame is written as the fixed-size loopback
        // header followed by its payload, and flushing only when the scheduler marks a frame lets
        // small writes batch up.
        val writerThread = Thread({
            // Loopback frame header is 20 bytes.
            val hdr = ByteArray(MiritixProtocol.LOOPBACK_HEADER_SIZE)
            try {
                while (running.get()) {
                    // takeNext returns null after the 200 ms timeout, so the loop rechecks running
                    // at least that often even when idle.
                    val frame = outbound.takeNext(200) ?: continue
                    val f = frame.frame
                    MiritixProtocol.writeLoopbackHeader(
                        hdr,
                        f.streamType, f.flags, f.slotId,
                        f.seq, f.ptsUs, f.payload.size,
                    )
                    out.write(hdr, 0, MiritixProtocol.LOOPBACK_HEADER_SIZE)
                    // Frames with an empty payload are written as a bare header.
                    if (f.payload.isNotEmpty()) out.write(f.payload)
                    if (frame.shouldFlushAfter) out.flush()
                }
            } catch (t: Throwable) {
                // Failures after running was already cleared come from the teardown itself and are
                // not logged; a real write error clears running so the telemetry task and audio
                // callback stop producing.
                if (running.get()) Log.w(TAG, "writer thread ended: ${t.message}")
                running.set(false)
            }
        }, "daemon-writer")
        writerThread.isDaemon = true
        writerThread.start()
        // Encoded audio is enqueued only while the connection is live; frames arriving after
        // teardown starts are discarded.
        val audioCapture = AudioCaptureSession { opusBytes, ptsUs, flags ->
            if (running.get()) {
                outbound.enqueueAudio(opusBytes, ptsUs, flags)
            }
        }
        // Starts at connection time, so the first telemetry interval is measured from the connect.
        val lastTelemetryAtMs = java.util.concurrent.atomic.AtomicLong(android.os.SystemClock.elapsedRealtime())
        // Set by the display listener thread and consumed by the telemetry task to trigger an
        // immediate orientation check.
        val orientationDirty = AtomicBoolean(false)
        val displayThread = HandlerThread("display-events").apply { start() }
        // An added display is handled like a changed one, removals are ignored, and only displays
        // that belong to current sessions mark orientation dirty.
        val displayListener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) { onDisplayChanged(displayId) }
            override fun onDisplayRemoved(displayId: Int) { }
            override fun onDisplayChanged(displayId: Int) {
                if (sessions.values.any { it.displayId == displayId }) {
                    orientationDirty.set(true)
                }
            }
        }
        // Null if no shell context or DisplayManager is available; orientation checks then rely
        // only on the timed and visibility triggers.
        val displayManager = runCatching {
            (HiddenApi.getShellContext()?.getSystemService(DisplayManager::class.java))
                ?.also { dm -> dm.registerDisplayListener(displayListener, Handler(displayThread.looper)) }
        }.getOrNull()

        // These locals are read and written only by the single telemetry thread, so plain vars
        // suffice.
        var lastOrientationCheckMs = 0L
        var lastPackageProtectRefreshMs = 0L
        var prevAnySlotActive = false
        // Each run: expire the panel lease, emit telemetry (throttled while nothing is visible),
        // check orientations when needed, and refresh protection for visible packages.
        val telemetryFuture = telemetryExecutor.scheduleAtFixedRate({
            if (!running.get()) return@scheduleAtFixedRate
            try {
                val now = android.os.SystemClock.elapsedRealtime()
                // A non-null result means the lease just expired and the panel was restored, which
                // is acknowledged as powered on.
                panel.expire()?.let { sendPowerAck(outbound, true, it) }
                val anySlotActive = sessions.values.any { !it.hidden }
                // With no visible slot, telemetry is only sent about every 5 s.
                if (!anySlotActive && !prevAnySlotActive && now - lastTelemetryAtMs.get() < 4_900L) {
                    return@scheduleAtFixedRate
                }
                // The interval is floored at 100 ms so rates derived from it cannot blow up after
                // a very short gap; in steady state it is about 1000 ms, or about 4900 to 5000 ms
                // while throttled.
                val elapsedSinceLastMs = maxOf(now - lastTelemetryAtMs.getAndSet(now), 100L)
                val payload = buildDaemonTelemetryJson(elapsedSinceLastMs, outbound, audioCapture).toString()
                    .toByteArray(Charsets.UTF_8)
                outbound.enqueueControlOrTelemetry(LoopbackStreamType.DAEMON_TELEMETRY, payload)
                // Checks run when the display listener flagged a change, when a slot has just
                // become visible, or every 10 s; short-circuiting leaves the dirty flag set while
                // no slot is visible.
                if (anySlotActive && (orientationDirty.getAndSet(false) || !prevAnySlotActive ||
                        (now - lastOrientationCheckMs) >= 10_000L)) {
                    lastOrientationCheckMs = now
                    checkVirtualDisplayOrientations(outbound)
                }
                // Every 20 s the protection is refreshed for each distinct visible package, which
                // renews the five-minute temporary whitelist before it lapses.
                if (anySlotActive && (now - lastPackageProtectRefreshMs) >= 20_000L) {
                    lastPackageProtectRefreshMs = now
                    val activePackages = sessions.values.asSequence()
                        .filter { !it.hidden }
                        .map { it.packageName }
                        .distinct()
                        .toList()
                    activePackages.forEach { protectActiveCastPackageAsync(it) }
                }
                // Remembered so the next run can tell a slot becoming visible from one that stays
                // visible, and so one more report goes out right after the last slot hides.
                prevAnySlotActive = anySlotActive
            } catch (t: Throwable) {
                Log.w(TAG, "telemetry emit failed: ${t.message}")
            }
        }, TELEMETRY_INTERVAL_MS, TELEMETRY_INTERVAL_MS, java.util.concurrent.TimeUnit.MILLISECONDS)

        // Teardown order: clear running first so the other threads stop producing, stop telemetry
        // and display events, close the scheduler and interrupt the writer with a 200 ms join,
        // cancel gestures, stop and forget all sessions, drop whitelist entries, restore the
        // panel, release the wake lock and close the socket.
        val onLoopExit = {
            running.set(false)
            telemetryFuture.cancel(false)
            panel.restore()
            runCatching { displayManager?.unregisterDisplayListener(displayListener) }
            displayThread.quitSafely()
            audioCapture.stop()
            outbound.close()
            writerThread.interrupt()
            runCatching { writerThread.join(200) }
            cancelActiveGesture()
            for (s in sessions.values) s.stop()
            sessions.clear()
            orientationTracker.clearAll()
            displaySizeCache.clear()
            touchDownTimes.clear()
            releaseAllManagedPackageProtectionsSync()
            panel.restore()
            HiddenApi.releaseShellWakeLock(daemonWakeLock)
            runCatching { client.close() }
        }

        // Header buffer reused for every incoming frame.
        val loopbackHeader = ByteArray(MiritixProtocol.LOOPBACK_HEADER_SIZE)
        try {
            while (running.get()) {
                // A null frame means the client closed the stream cleanly.
                val frame = MiritixProtocol.readLoopbackFrame(inp, loopbackHeader) ?: break
                // Only control frames (stream type 32) carry commands.
                if (frame.header.streamType != LoopbackStreamType.CONTROL_JSON) continue
                // Malformed JSON throws, which ends the loop and tears down the connection via
                // finally.
                val cmd = JSONObject(String(frame.payload, Charsets.UTF_8))
                // Shutdown clears running, sets the process-wide flag and closes the server socket
                // so main's accept loop ends and the process exits after this connection's
                // teardown.
                if (cmd.optString("cmd") == "daemon.shutdown") {
                    Log.i(TAG, "Received daemon.shutdown; terminating DisplayHostDaemon")
                    shutdownRequested = true
                    running.set(false)
                    runCatching { serverSocket?.close() }
                    break
                }
                // Every other command is handled synchronously on this reader thread.
                handleControlCommand(cmd, outbound, audioCapture)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "client loop ended: ${t.message}")
        } finally {
            onLoopExit()
        }
    }

    /**
     * Builds one telemetry object with exactly three slot entries, indexes 0 to 2, whether or not
     * sessions exist for them; missing sessions report zeros and active=false.
     */
    private fun buildDaemonTelemetryJson(elapsedMs: Long, out: DaemonOutboundScheduler, audioCapture: AudioCaptureSession): JSONObject {
        return JSONObject().apply {
            val slots = JSONArray()
            for (i in 0 until 3) {
                slots.put(JSONObject().apply {
                    val stageId = MiritixProtocol.slotIndexToStageId(i)
                    val s = sessions[stageId]
                    val enc = s?.consumeEncodeTelemetry(elapsedMs)
                    put("slot", i)
                    put("active", s != null && !s.hidden)
                    // Rounds to one decimal place: 29.96 becomes 299.6, rounds to 300 and is
                    // reported as 30.0.
                    put("encodeFps", ((enc?.encodeFps ?: 0.0) * 10.0).roundToInt() / 10.0)
                    put("encodeBitrateBps", enc?.encodeBitrateBps ?: 0L)
                    put("daemonDrops", out.snapshotVideoDrops(i))
                })
            }
            val audioStats = audioCapture.snapshotStats()
            val audioJson = JSONObject().apply {
                put("captured", audioStats.captured)
                put("silenceSkipped", audioStats.silenceSkipped)
                // Adds capture-side drops and scheduler audio-queue drops into a single count.
                put("dropped", audioStats.dropped + out.snapshotAudioDrops())
                val reason = audioStats.unsupportedReason
                if (!reason.isNullOrBlank()) put("unsupportedReason", reason)
            }
            touchAccepted?.let { put("touchAccepted", it) }
            put("slots", slots)
            put("audio", audioJson)
        }
    }

    /**
     * Dispatches on the cmd field; unknown or missing commands are ignored silently.
     */
    private fun handleControlCommand(cmd: JSONObject, outbound: DaemonOutboundScheduler, audioCapture: AudioCaptureSession) {
        when (cmd.optString("cmd")) {
            "surface.open" -> {
                val stageId = cmd.optString("stageId", "stage-0")
                val packageName = cmd.optString("packageName", "@miritix/home")
                // Requested sizes are clamped to 320..1280 wide and 320..1920 tall; an explicit
                // dpi is used as given, with no clamp.
                val width = cmd.optInt("width", 576).coerceIn(320, 1280)
                val height = cmd.optInt("height", 1280).coerceIn(320, 1920)
                val largeScreen = cmd.optBoolean("largeScreen", false)
                // With the defaults of 576x1280 and largeScreen false, the dpi is 576 * 160 / 390
                // = 236.3, truncated to 236.
                val dpi = cmd.optInt("dpi", computeAdaptiveDpi(width, height, largeScreen))
                // An explicit maxFps is clamped to 15..60; otherwise the current global default is
                // used.
                val initialMaxFps = if (cmd.has("maxFps"))
                    cmd.optInt("maxFps", currentMaxFps).coerceIn(15, 60) else currentMaxFps
                openDisplaySlot(
                    stageId = stageId,
                    packageName = packageName,
                    width = width,
                    height = height,
                    dpi = dpi,
                    bitrateBps = if (cmd.has("targetBitrateBps"))
                        cmd.optInt("targetBitrateBps", currentBitrateBps).coerceIn(400_000, 10_000_000)
                    else
                        currentBitrateBps,
                    maxFps = initialMaxFps,
                    outbound = outbound,
                    largeScreen = largeScreen
                )
            }

            "surface.close" -> {
                // A missing stageId yields an empty string, which matches no session, so only the
                // orientation tracker clear has any effect.
                val stageId = cmd.optString("stageId")
                val removed = sessions.remove(stageId)
                // When the last session goes away the touch state is reset and the panel restored;
                // an ack is sent only if restore returns a result.
                if (removed != null && sessions.isEmpty()) {
                    touchAccepted = null
                    panel.restore()?.let { sendPowerAck(outbound, true, it) }
                }
                // The tracker entry is cleared even when no session existed for this stage.
                orientationTracker.clear(stageId)
                if (removed != null) {
                    invalidateDisplaySizeCache(removed.displayId)
                    outbound.resetSlotState(removed.slotIndex)
                    removed.stop()
                    // The release runs asynchronously and first rechecks whether another session
                    // still uses the package.
                    releaseCastPackageProtectionIfUnusedAsync(removed.packageName)
                }
            }

            "surface.orientation" -> {
                // Swaps width and height when the requested orientation disagrees with the current
                // shape; for example, a 576x1280 slot asked for landscape becomes 1280x576, while
                // a 720x1600 slot becomes 1280x720 because width is clamped to 1280.
                val stageId = cmd.optString("stageId", "stage-0")
                val s = sessions[stageId] ?: return
                val landscape = cmd.optBoolean("landscape", false)
                // The tracker is synced with the client's orientation before any resize so later
                // app-driven changes are compared against it.
                orientationTracker.syncCurrentOrientation(stageId, landscape)
                val (cw, ch) = s.resolution
                val needSwap = (landscape && cw < ch) || (!landscape && cw > ch)
                if (needSwap) {
                    val wTarget = ch.coerceIn(320, 1280)
                    val hTarget = cw.coerceIn(320, 1920)
                    val largeScreen = s.isLargeScreen()
                    val dpiTarget = computeAdaptiveDpi(wTarget, hTarget, largeScreen)
                    invalidateDisplaySizeCache(s.displayId)
                    // If the session cannot resize in place, the slot is reopened with the same
                    // package, bitrate and frame-rate cap at the swapped size.
                    val resizedInPlace = s.resize(widthPx = wTarget, heightPx = hTarget, dpi = dpiTarget)
                    if (!resizedInPlace) {
                        openDisplaySlot(
                            stageId = stageId,
                            packageName = s.packageName,
                            width = wTarget,
                            height = hTarget,
                            dpi = dpiTarget,
                            bitrateBps = s.currentBitrateBps,
                            maxFps = s.targetMaxFps,
                            outbound = outbound,
                            largeScreen = largeScreen
                        )
                    } else {
                        invalidateDisplaySizeCache(s.displayId)
                    }
                }
            }

            "input.pointer" -> {
                // Pointer events are mapped and injected by handlePointerEvent.
                handlePointerEvent(cmd)
            }

            "surface.relaunch" -> {
                // Reopens the slot even when none exists, taking missing values from the current
                // session or the global defaults; dpi is always recomputed, so a custom dpi is not
                // kept.
                val stageId = cmd.optString("stageId", "stage-0")
                val existing = sessions[stageId]
                val packageName = cmd.optString("packageName", existing?.packageName ?: "@miritix/home")
                // Without an existing session the default size is 576x1280.
                val (cw, ch) = existing?.resolution ?: Pair(576, 1280)
                val bitrateBps = existing?.currentBitrateBps ?: currentBitrateBps
                val currentTargetMaxFps = existing?.targetMaxFps ?: currentMaxFps
                val currentLargeScreen = existing?.isLargeScreen() ?: false
                val largeScreen = if (cmd.has("largeScreen"))
                    cmd.optBoolean("largeScreen", currentLargeScreen) else currentLargeScreen
                openDisplaySlot(
                    stageId = stageId,
                    packageName = packageName,
                    width = cw,
                    height = ch,
                    dpi = computeAdaptiveDpi(cw, ch, largeScreen),
                    bitrateBps = bitrateBps,
                    maxFps = currentTargetMaxFps,
                    outbound = outbound,
                    largeScreen = largeScreen
                )
            }

            "stream.quality" -> {
                handleStreamQuality(cmd)
            }

            // Layout and fullscreen changes resize the slot in place, or reopen it if that fails.
            "surface.layout", "surface.fullscreen" -> {
                // Unknown stages are ignored; width and height fall back to the current resolution
                // and are clamped as in surface.open.
                val stageId = cmd.optString("stageId", "stage-0")
                val s = sessions[stageId] ?: return
                val (cw, ch) = s.resolution
                val wTarget = cmd.optInt("width", cw).coerceIn(320, 1280)
                val hTarget = cmd.optInt("height", ch).coerceIn(320, 1920)
                val largeScreen = if (cmd.has("largeScreen"))
                    cmd.optBoolean("largeScreen", s.isLargeScreen()) else s.isLargeScreen()
                val dpiTarget = cmd.optInt("dpi", computeAdaptiveDpi(wTarget, hTarget, largeScreen))
                // Unlike surface.open, bitrate and frame rate from these commands are passed on
                // unclamped.
                val bitrateTarget = if (cmd.has("targetBitrateBps"))
                    cmd.optInt("targetBitrateBps", s.currentBitrateBps) else s.currentBitrateBps
                val fpsTarget = if (cmd.has("maxFps"))
                    cmd.optInt("maxFps", s.targetMaxFps) else s.targetMaxFps
                invalidateDisplaySizeCache(s.displayId)
                // Only fields present in the command are passed as non-null; null leaves the
                // session's current bitrate, frame-rate cap or large-screen mode unchanged.
                val resizedInPlace = s.resize(
                    widthPx = wTarget,
                    heightPx = hTarget,
                    dpi = dpiTarget,
                    bitrateBps = if (cmd.has("targetBitrateBps")) bitrateTarget else null,
                    maxFps = if (cmd.has("maxFps")) fpsTarget else null,
                    largeScreen = if (cmd.has("largeScreen")) largeScreen else null
                )
                if (resizedInPlace) {
                    invalidateDisplaySizeCache(s.displayId)
                } else {
                    openDisplaySlot(
                        stageId = stageId,
                        packageName = s.packageName,
                        width = wTarget,
                        height = hTarget,
                        dpi = dpiTarget,
                        bitrateBps = bitrateTarget,
                        maxFps = fpsTarget,
                        outbound = outbound,
                        largeScreen = largeScreen
                    )
                }
            }

            "daemon.panelRenew" -> {
                // Extends the panel lease that the telemetry task otherwise lets expire.
                panel.renew()
            }

            "device.screenPower" -> {
                // poweredOn defaults to true; turning on restores the panel, and a null result is
                // reported as applied.
                val cmdOn = cmd.optBoolean("poweredOn", true)
                val applied: Boolean = if (cmdOn) {
                    panel.restore() ?: true
                } else {
                    // Casting counts only for a visible slot that has a usable display.
                    val casting = sessions.values.any {
                        !it.hidden && (it.displayId > 0 || it.packageName == "@miritix/home")
                    }
                    // The second argument is true only when something is being cast and the device
                    // is interactive.
                    panel.blank(casting, casting && HiddenApi.isInteractive())
                }
                // The ack echoes the requested state together with whether it took effect.
                sendPowerAck(outbound, cmdOn, applied)
            }

            "input.text" -> {
                // Text for a stage without a usable display is logged and dropped; empty text is
                // ignored silently.
                val stageId = cmd.optString("stageId", "stage-0")
                val text = cmd.optString("text", "")
                val targetDisplayId = resolveTargetDisplayId(stageId)
                if (text.isNotEmpty() && targetDisplayId != null) {
                    // Injected on the text executor, in order, so long text does not block the
                    // reader thread.
                    textInputExecutor.execute {
                        HiddenApi.injectText(targetDisplayId, text)
                    }
                } else if (text.isNotEmpty()) {
                    Log.w(TAG, "Ignoring input.text for inactive stage [$stageId]")
                }
            }

            "input.key" -> {
                val stageId = cmd.optString("stageId", "stage-0")
                // Missing or non-positive key codes are ignored; key injection runs synchronously
                // on the reader thread.
                val keyCode = cmd.optInt("keyCode", 0)
                val targetDisplayId = resolveTargetDisplayId(stageId)
                if (keyCode > 0 && targetDisplayId != null) {
                    HiddenApi.injectKeyCode(targetDisplayId, keyCode)
                }
            }

            "audio.output" -> {
                // Any route other than "device", including a missing one, starts audio capture.
                when (cmd.optString("route", "car")) {
                    "device" -> {
                        Log.i(TAG, "Audio output -> device speaker/Bluetooth (stopping REMOTE_SUBMIX)")
                        audioCapture.stop()
                    }
                    else -> {
                        Log.i(TAG, "Audio output -> car/web (starting REMOTE_SUBMIX)")
                        audioCapture.start()
                    }
                }
            }

            "slot.visibility" -> {
                // A missing stageId matches no session, so the command does nothing.
                val stageId = cmd.optString("stageId")
                val visible = cmd.optBoolean("visible", true)
                val session = sessions[stageId] ?: return
                // A policy of "deep" is passed on as a deep suspension request.
                session.setVisibility(visible, cmd.optString("policy") == "deep")
                if (!visible) {
                    // Hiding resets the slot's outbound state; showing refreshes the package's
                    // power-save protection.
                    outbound.resetSlotState(session.slotIndex)
                } else {
                    protectActiveCastPackageAsync(session.packageName)
                }
            }

        }
    }

    /**
     * Accepts three forms that can be combined: a slots array with per-stage settings, a single
     * stageId target, or no target, which updates the global defaults.
     */
    private fun handleStreamQuality(cmd: JSONObject) {
        val multi = cmd.optJSONArray("slots")
        if (multi != null && multi.length() > 0) {
            for (i in 0 until multi.length()) {
                val obj = multi.optJSONObject(i) ?: continue
                val stageId = obj.optString("stageId", "")
                if (stageId.isBlank()) continue
                val session = sessions[stageId] ?: continue
                // Per-slot values are passed unclamped, staticContent defaults to false, and no
                // key frame is requested.
                session.updateEncoderConfig(
                    bitrateBps = obj.optInt("bitrateBps", session.currentBitrateBps),
                    maxFps = obj.optInt("maxFps", session.targetMaxFps),
                    requestKeyFrame = false,
                    staticContent = obj.optBoolean("staticContent", false),
                )
            }
        }


        // With a stageId present the command applies only to that session and the global defaults
        // stay untouched.
        val targetStageId = cmd.optString("stageId", "")
        val hasBitrate = cmd.has("bitrateBps")
        val hasMaxFps = cmd.has("maxFps")
        val hasRequestKeyFrame = cmd.optBoolean("requestKeyFrame", false)
        if (targetStageId.isNotBlank()) {
            // An unknown stageId ends the whole command, so the global update below is skipped
            // too.
            val target = sessions[targetStageId] ?: return
            if (hasBitrate || hasMaxFps) {
                target.updateEncoderConfig(
                    bitrateBps = cmd.optInt("bitrateBps", target.currentBitrateBps),
                    maxFps = cmd.optInt("maxFps", target.targetMaxFps),
                    requestKeyFrame = hasRequestKeyFrame,
                )
            } else if (hasRequestKeyFrame) {
                target.requestKeyFrame()
            }
            return
        }

        // Global defaults are updated even when a slots array was present, so later opens pick
        // them up; for example, bitrateBps 20_000_000 is stored as 10_000_000.
        if (hasBitrate) currentBitrateBps = cmd.optInt("bitrateBps", currentBitrateBps).coerceIn(400_000, 10_000_000)
        if (hasMaxFps) currentMaxFps = cmd.optInt("maxFps", currentMaxFps).coerceIn(15, 60)
        // Existing sessions are pushed to the new defaults only when no slots array was given, so
        // per-slot settings are not overwritten.
        if (multi == null || multi.length() == 0) {
            if (hasBitrate || hasMaxFps) {
                sessions.values.forEach {
                    it.updateEncoderConfig(
                        bitrateBps = currentBitrateBps,
                        maxFps = currentMaxFps,
                        requestKeyFrame = hasRequestKeyFrame,
                    )
                }
            } else if (hasRequestKeyFrame) {
                sessions.values.forEach { it.requestKeyFrame() }
            }
        }
    }

    private const val NOTIFICATION_LISTENER_COMPONENT = "org.miritix/org.miritix.service.CastNotificationListenerService"

    private const val APP_PACKAGE_NAME = "org.miritix"

    /**
     * The default map keeps sessions with a positive display id plus the home placeholder package
     * and maps stage id to display id; a stage that is absent or filtered out yields null.
     */
    internal fun resolveTargetDisplayId(
        stageId: String,
        activeDisplayIds: Map<String, Int> = sessions
            .filterValues { it.displayId > 0 || it.packageName == "@miritix/home" }
            .mapValues { it.value.displayId },
    ): Int? = activeDisplayIds[stageId]

    /**
     * Scales dpi with the shorter edge against a reference width of 390 px, or 620 px for large
     * screens, then clamps the result to 160..440; 720x1280 large gives 720 * 160 / 620 = 185.8,
     * truncated to 185, and 320x320 normal gives 131, raised to 160.
     */
    private fun computeAdaptiveDpi(widthPx: Int, heightPx: Int, largeScreen: Boolean = false): Int {
        val minEdge = minOf(widthPx, heightPx)
        val referenceWidthPx = if (largeScreen) 620.0 else 390.0
        val dpi = minEdge * 160.0 / referenceWidthPx
        return dpi.toInt().coerceIn(160, 440)
    }

    /**
     * Replaces whatever occupies the stage: the old session is removed and stopped before the
     * slot's outbound queue is reset, and the new session is registered before protection and
     * start so the asynchronous release of the old package sees it.
     */
    private fun openDisplaySlot(
        stageId: String,
        packageName: String,
        width: Int,
        height: Int,
        dpi: Int,
        bitrateBps: Int,
        maxFps: Int,
        outbound: DaemonOutboundScheduler,
        largeScreen: Boolean = false,
    ) {
        val slotId = MiritixProtocol.stageIdToSlotIndex(stageId)
        // The tracker records the new slot's orientation from its shape, landscape when wider than
        // tall.
        orientationTracker.syncCurrentOrientation(stageId, landscape = width > height)
        val previousSession = sessions.remove(stageId)
        val previousPackageName = previousSession?.packageName
        if (previousSession != null) {
            invalidateDisplaySizeCache(previousSession.displayId)
            previousSession.stop()
        }
        // Clears queued and pending state for the slot so nothing from the old encoder is sent
        // after the new one starts.
        outbound.resetSlotState(slotId)
        val session = VirtualDisplaySession(
            slotIndex = slotId,
            stageId = stageId,
            packageName = packageName,
            widthPx = width,
            heightPx = height,
            density = dpi,
            targetBitrateBps = bitrateBps,
            targetMaxFps = maxFps,
            largeScreen = largeScreen,
            onWedged = { errorMessage ->
                val payload = JSONObject()
                    .put("stageId", stageId)
                    .put("packageName", packageName)
                    .put("message", errorMessage.take(400))
                    .toString()
                    .toByteArray(Charsets.UTF_8)
                outbound.enqueueControlOrTelemetry(LoopbackStreamType.DAEMON_DIAGNOSTIC, payload)
            },
            onEncodedFrame = { slot, bytes, ptsUs, flags ->
                outbound.enqueueVideo(slot, bytes, ptsUs, flags)
            },
        )
        sessions[stageId] = session
        // The old package's protection is released only when the stage switched to a different
        // package.
        if (previousPackageName != null && previousPackageName != packageName) {
            releaseCastPackageProtectionIfUnusedAsync(previousPackageName)
        }
        protectActiveCastPackageAsync(packageName)
        session.start()
        // A reopened slot for the same package keeps the old session's hidden state, including
        // deep suspension.
        if (previousSession != null && previousSession.hidden && previousSession.packageName == packageName) {
            session.setVisibility(false, deep = previousSession.isDeeplySuspended())
        }
        // The cache is cleared for the new display id so the first pointer event fetches its size.
        invalidateDisplaySizeCache(session.displayId)
    }

    /**
     * Only real app packages are protected; blank names, the home placeholder, this app and the
     * shell are excluded.
     */
    private fun isUserCastAppPackage(packageName: String?): Boolean {
        return !packageName.isNullOrBlank() &&
            packageName != "@miritix/home" &&
            packageName != APP_PACKAGE_NAME &&
            packageName != "com.android.shell"
    }

    /**
     * Protection runs on the keep-alive executor so slow whitelist calls do not block the reader
     * or telemetry threads; failures are only logged.
     */
    private fun protectActiveCastPackageAsync(packageName: String) {
        if (!isUserCastAppPackage(packageName)) return
        appKeepAliveExecutor.execute {
            runCatching { protectActiveCastPackage(packageName) }
                .onFailure { Log.w(TAG, "protectActiveCastPackage($packageName) failed: ${it.message}") }
        }
    }

    /**
     * On first sight of a package its whitelist status is queried: already whitelisted is
     * remembered as pre-existing, and an add is recorded as daemon-managed only when the status
     * was definitely false, so an unknown status never leads to removal later.
     */
    private fun protectActiveCastPackage(packageName: String) {
        if (!isUserCastAppPackage(packageName)) return
        if (packageName !in daemonManagedWhitelistPackages && packageName !in preExistingWhitelistPackages) {
            val alreadyWhitelisted = HiddenApi.isPowerSaveWhitelisted(packageName)
            if (alreadyWhitelisted == true) {
                preExistingWhitelistPackages.add(packageName)
            } else {
                val added = HiddenApi.addPowerSaveWhitelistApp(packageName)
                if (added && alreadyWhitelisted == false) {
                    daemonManagedWhitelistPackages.add(packageName)
                }
            }
        }
        // Runs on every call: 5 * 60 * 1000 = 300000 ms of temporary whitelist plus the active
        // standby bucket, renewed by the 20 s refresh while the package is visible.
        HiddenApi.addPowerSaveTempWhitelistApp(packageName, 5 * 60 * 1000L)
        HiddenApi.setAppStandbyBucketActive(packageName)
    }

    /**
     * The check runs on the executor at execution time, so a session opened for the package in the
     * meantime, hidden or not, keeps the protection in place.
     */
    private fun releaseCastPackageProtectionIfUnusedAsync(packageName: String) {
        if (!isUserCastAppPackage(packageName)) return
        appKeepAliveExecutor.execute {
            runCatching {
                if (sessions.values.any { it.packageName == packageName }) return@execute
                if (daemonManagedWhitelistPackages.remove(packageName)) {
                    HiddenApi.removePowerSaveWhitelistApp(packageName)
                }
                preExistingWhitelistPackages.remove(packageName)
            }.onFailure {
                Log.w(TAG, "releaseCastPackageProtection($packageName) failed: ${it.message}")
            }
        }
    }

    /**
     * Runs synchronously from teardown and the shutdown hook; remove() acts as a guard, so each
     * package is removed from the whitelist at most once even if two callers race.
     */
    private fun releaseAllManagedPackageProtectionsSync() {
        val packages = daemonManagedWhitelistPackages.toList()
        packages.forEach { pkg ->
            if (daemonManagedWhitelistPackages.remove(pkg)) {
                runCatching { HiddenApi.removePowerSaveWhitelistApp(pkg) }
            }
        }
        preExistingWhitelistPackages.clear()
    }

    /**
     * Compares each visible app slot's current shape with the orientation its app requests and
     * emits surface.orientationChanged when the tracker reports a change.
     */
    private fun checkVirtualDisplayOrientations(outbound: DaemonOutboundScheduler) {
        // The window snapshot is taken lazily, at most once per pass and only if some session
        // qualifies.
        val snapshotLazy = lazy { org.miritix.daemon.HiddenApi.windowDisplaySnapshot() }
        for ((stageId, session) in sessions) {
            if (session.hidden || session.packageName == "@miritix/home") continue
            val displayId = session.displayId
            if (displayId <= 0) continue
            // A missing snapshot ends the whole pass, since no session could be checked.
            val dumpsys = snapshotLazy.value ?: return
            // Sessions whose requested orientation cannot be parsed are skipped.
            val appRequestsLandscape = org.miritix.daemon.HiddenApi.parseRequestedLandscapeFromDumpsys(dumpsys, displayId) ?: continue
            val (cw, ch) = session.resolution
            val currentLandscape = cw > ch

            // A null result means no change to report; otherwise it is the new landscape value.
            val changed = orientationTracker.recordAndDetectChange(stageId, appRequestsLandscape, currentLandscape)
            if (changed == null) continue

            val event = JSONObject().apply {
                put("cmd", "surface.orientationChanged")
                put("stageId", stageId)
                put("packageName", session.packageName)
                put("landscape", changed)
                put("source", "app")
            }.toString().toByteArray(Charsets.UTF_8)
            outbound.enqueueControlOrTelemetry(LoopbackStreamType.CONTROL_JSON, event)

            Log.i(TAG, "Emitted surface.orientationChanged [$stageId] pkg=${session.packageName} landscape=$changed")
        }
    }

    private fun invalidateDisplaySizeCache(displayId: Int) {
        displaySizeCache.remove(displayId)
    }

    /**
     * Entries for the default display expire after 2 s, while entries for other displays are
     * reused until invalidated; if the lookup fails, the session's resolution is used and cached
     * in the same way.
     */
    private fun getCachedDisplayLogicalSize(session: VirtualDisplaySession): Pair<Int, Int> {
        val displayId = session.displayId
        val now = android.os.SystemClock.elapsedRealtime()
        val cached = displaySizeCache[displayId]
        if (cached != null && (displayId != Display.DEFAULT_DISPLAY || now - cached.fetchedAtMs < DISPLAY_ZERO_SIZE_CACHE_TTL_MS)) {
            return cached.width to cached.height
        }
        val size = HiddenApi.getDisplayLogicalSize(displayId) ?: session.resolution
        displaySizeCache[displayId] = CachedDisplaySize(size.first, size.second, now)
        return size
    }

    /**
     * The flag is set first so the gesture loop can inject ACTION_CANCEL at its next step, then
     * the future is cancelled with interruption to break out of sleep.
     */
    private fun cancelActiveGesture() {
        activeGestureCancel?.set(true)
        activeGestureCancel = null
        runCatching { activeGestureFuture?.cancel(true) }
        activeGestureFuture = null
    }

    /**
     * Cancel flag of the running gesture, paired with activeGestureFuture.
     */
    @Volatile
    private var activeGestureCancel: java.util.concurrent.atomic.AtomicBoolean? = null

    /**
     * Maps client viewport coordinates to display pixels; with a 360x800 viewport on a 720x1600
     * display, x=180 maps to 180 * 720 / 360 = 360.
     */
    private fun handlePointerEvent(cmd: JSONObject) {
        val stageId = cmd.optString("stageId", "stage-0")
        val session = sessions[stageId] ?: return
        // Sessions without a usable display are skipped, except the home placeholder.
        if (session.displayId <= 0 && session.packageName != "@miritix/home") return

        val (rawWidth, rawHeight) = getCachedDisplayLogicalSize(session)
        // Viewport sizes default to the display size, giving a 1:1 mapping, and are floored at 1
        // to avoid division by zero.
        val viewportWidth = cmd.optDouble("viewportW", rawWidth.toDouble()).coerceAtLeast(1.0)
        val viewportHeight = cmd.optDouble("viewportH", rawHeight.toDouble()).coerceAtLeast(1.0)
        val touchX = (cmd.optDouble("x", 0.0) * rawWidth / viewportWidth)
            .toFloat()
            .coerceIn(0f, (rawWidth - 1).coerceAtLeast(0).toFloat())
        val touchY = (cmd.optDouble("y", 0.0) * rawHeight / viewportHeight)
            .toFloat()
            .coerceIn(0f, (rawHeight - 1).coerceAtLeast(0).toFloat())

        when (cmd.optString("action")) {
            "down" -> {
                // A real touch cancels any synthetic gesture and restores the interactive frame
                // rate before injecting the down event.
                cancelActiveGesture()
                session.resumeInteractiveRate()
                val downTime = android.os.SystemClock.uptimeMillis()
                touchDownTimes[stageId] = downTime
                // The injection result is kept for telemetry as touchAccepted.
                touchAccepted = HiddenApi.injectMotionEvent(session.displayId, MotionEvent.ACTION_DOWN, touchX, touchY, downTime, downTime)
            }
            "up" -> {
                // Up consumes the stored down time; without a prior down it uses the current time.
                val downTime = touchDownTimes.remove(stageId) ?: android.os.SystemClock.uptimeMillis()
                HiddenApi.injectMotionEvent(session.displayId, MotionEvent.ACTION_UP, touchX, touchY, downTime)
            }
            "move" -> {
                // Move keeps the stored down time so it belongs to the same gesture.
                val downTime = touchDownTimes[stageId] ?: android.os.SystemClock.uptimeMillis()
                HiddenApi.injectMotionEvent(session.displayId, MotionEvent.ACTION_MOVE, touchX, touchY, downTime)
            }
            "swipe", "scroll" -> {
                // Swipe and scroll are synthesized on the gesture executor as a down, then steps
                // linear moves 14 ms apart, then an up: about 112 ms for 8 swipe steps and 168 ms
                // for 12 scroll steps.
                val action = cmd.optString("action")
                val (endX, endY) = resolveGestureEndPoint(
                    cmd = cmd,
                    action = action,
                    startX = touchX,
                    startY = touchY,
                    targetWidth = rawWidth,
                    targetHeight = rawHeight,
                    viewportWidth = viewportWidth,
                    viewportHeight = viewportHeight,
                )
                // The display id is captured now so the task keeps targeting the display that was
                // current when the command arrived.
                val displayId = session.displayId
                val frameDelayMs = 14L
                val steps = if (action == "swipe") 8 else 12
                cancelActiveGesture()
                val cancelFlag = java.util.concurrent.atomic.AtomicBoolean(false)
                activeGestureCancel = cancelFlag
                activeGestureFuture = gestureExecutor.submit {
                    try {
                        val startTime = android.os.SystemClock.uptimeMillis()
                        HiddenApi.injectMotionEvent(displayId, MotionEvent.ACTION_DOWN, touchX, touchY, startTime, startTime)
                        for (i in 1..steps) {
                            // A cancelled gesture ends with ACTION_CANCEL at the start point
                            // instead of an up.
                            if (cancelFlag.get() || Thread.currentThread().isInterrupted) {
                                HiddenApi.injectMotionEvent(displayId, MotionEvent.ACTION_CANCEL, touchX, touchY, startTime)
                                return@submit
                            }
                            Thread.sleep(frameDelayMs)
                            // Progress runs from 1/steps to 1, so the last move lands on the end
                            // point before the up.
                            val f = i.toFloat() / steps
                            HiddenApi.injectMotionEvent(
                                displayId, MotionEvent.ACTION_MOVE,
                                touchX + (endX - touchX) * f,
                                touchY + (endY - touchY) * f,
                                startTime,
                            )
                        }
                        HiddenApi.injectMotionEvent(displayId, MotionEvent.ACTION_UP, endX, endY, startTime)
                    } catch (_: InterruptedException) {
                        val startTime = android.os.SystemClock.uptimeMillis()
                        HiddenApi.injectMotionEvent(displayId, MotionEvent.ACTION_CANCEL, touchX, touchY, startTime, startTime)
                    }
                }
            }
        }
    }

    /**
     * Without endX or endY the end point is a quarter of the display size in axisDir; a scroll
     * with no direction moves up by a quarter, and a swipe with no direction has zero length. For
     * a 1600 px tall display, a scroll from y=1000 ends at y=600.
     */
    private fun resolveGestureEndPoint(
        cmd: JSONObject,
        action: String,
        startX: Float,
        startY: Float,
        targetWidth: Int,
        targetHeight: Int,
        viewportWidth: Double,
        viewportHeight: Double,
    ): Pair<Float, Float> {
        val maxX = (targetWidth - 1).coerceAtLeast(0).toFloat()
        val maxY = (targetHeight - 1).coerceAtLeast(0).toFloat()
        val hasExplicitEnd = cmd.has("endX") || cmd.has("endY")
        if (!hasExplicitEnd) {
            val defaultDx = targetWidth * 0.25f
            val defaultDy = targetHeight * 0.25f
            return when (cmd.optString("axisDir")) {
                "right" -> (startX + defaultDx).coerceIn(0f, maxX) to startY
                "left" -> (startX - defaultDx).coerceIn(0f, maxX) to startY
                "down" -> startX to (startY + defaultDy).coerceIn(0f, maxY)
                "up" -> startX to (startY - defaultDy).coerceIn(0f, maxY)
                else -> if (action == "scroll") startX to (startY - defaultDy).coerceIn(0f, maxY)
                else startX to startY
            }
        }
        // If only one end coordinate is given, the other falls back to the start coordinate from
        // the command, so the gesture stays on that axis.
        val endX = cmd.optDouble("endX", cmd.optDouble("x", 0.0))
        val endY = cmd.optDouble("endY", cmd.optDouble("y", 0.0))
        // The end point is scaled and clamped the same way as the start point.
        return (endX * targetWidth / viewportWidth).toFloat().coerceIn(0f, maxX) to
            (endY * targetHeight / viewportHeight).toFloat().coerceIn(0f, maxY)
    }
}
