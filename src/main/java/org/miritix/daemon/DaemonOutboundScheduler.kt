/*
 * Buffers outbound frames from producer threads and hands them one at a time to whoever calls
 * takeNext, with one monitor guarding all state. Each enqueue appends under the lock and wakes a
 * waiting taker with notifyAll. A full queue sheds frames instead of blocking the producer. Video
 * overflow puts the slot into an awaiting-key-frame state and fires onRequestKeyFrame. After
 * close, enqueues do nothing and takeNext returns null.
 */
package org.miritix.daemon

import java.util.ArrayDeque
import org.miritix.protocol.LoopbackStreamType
import org.miritix.protocol.VideoFlags

/**
 * Daemon-side outbound queues:
 * - audio queue (oldest frame dropped when full)
 * - control/telemetry queue (oldest frame dropped when full)
 * - per-slot video queues (after an overflow, non-key frames are dropped until a key frame arrives)
 *
 * Frames are taken in the order audio -> control -> video, with video
 * taken round-robin over the slots.
 */
class DaemonOutboundScheduler(
    private val maxAudioQueue: Int = 16,
    private val maxVideoQueuePerSlot: Int = 16,
    private val onRequestKeyFrame: (Int) -> Unit,
    private val onDropWarning: ((Int, Long) -> Unit)? = null,
) {
    /**
     * streamType is 16 for audio, the slot index 0..2 for video, and the caller's value for
     * control frames.
     */
    data class QueuedFrame(
        val streamType: Int,
        val flags: Int,
        val slotId: Int,
        val seq: Int,
        val ptsUs: Long,
        val payload: ByteArray,
    )

    data class DequeuedBatchItem(
        val frame: QueuedFrame,
        val shouldFlushAfter: Boolean,
    )

    /**
     * Every queue, counter and cursor below is read and written only under this monitor; takeNext
     * waits on it.
     */
    private val lock = Object()
    @Volatile
    private var closed = false

    private val audioQueue = ArrayDeque<QueuedFrame>(maxAudioQueue)
    private val controlQueue = ArrayDeque<QueuedFrame>(16)
    private val videoQueues = Array(3) { ArrayDeque<QueuedFrame>(maxVideoQueuePerSlot) }

    private val videoSeq = IntArray(3)
    /**
     * True while a slot discards frames that are neither key nor config frames, until a key frame
     * clears it.
     */
    private val slotAwaitingIdr = BooleanArray(3)
    private val daemonVideoDrops = LongArray(3)
    private val lastDropLogMs = LongArray(3)
    private var daemonAudioDrops: Long = 0L
    private var nextVideoSlotCursor = 0
    private var audioSeq: Int = 0

    fun enqueueAudio(opus: ByteArray, ptsUs: Long, flags: Int) {
        synchronized(lock) {
            if (closed) return
            val seq = audioSeq
            // Sequence numbers wrap at 16 bits (65535 goes to 0) and are taken before any drop, so
            // a dropped frame still uses up its number.
            audioSeq = (audioSeq + 1) and 0xFFFF
            // With the default cap of 16, the 17th frame evicts the oldest, so the newest frame
            // always gets in.
            if (audioQueue.size >= maxAudioQueue) {
                audioQueue.removeFirst()
                daemonAudioDrops++
            }
            audioQueue.addLast(
                QueuedFrame(
                    streamType = LoopbackStreamType.AUDIO_OPUS,
                    flags = flags,
                    slotId = 0,
                    seq = seq,
                    ptsUs = ptsUs,
                    payload = opus,
                ),
            )
            lock.notifyAll()
        }
    }

    fun enqueueControlOrTelemetry(streamType: Int, jsonBytes: ByteArray) {
        synchronized(lock) {
            if (closed) return
            // Control and telemetry use a fixed cap of 32 rather than a constructor value, and the
            // evicted entry is not counted as a drop.
            if (controlQueue.size >= 32) {
                controlQueue.removeFirst()
            }
            controlQueue.addLast(
                QueuedFrame(
                    streamType = streamType,
                    flags = 0,
                    slotId = 0,
                    seq = 0,
                    ptsUs = System.nanoTime() / 1000L,
                    payload = jsonBytes,
                ),
            )
            lock.notifyAll()
        }
    }

    fun enqueueVideo(slotIndex: Int, h264: ByteArray, ptsUs: Long, flags: Int) {
        if (slotIndex !in 0..2) return
        // Flag bit 1 marks a key frame, bit 2 a config frame.
        val isConfig = (flags and VideoFlags.CODEC_CONFIG) != 0
        val isKey = (flags and VideoFlags.KEYFRAME) != 0
        // These record decisions made under the lock so the callbacks can run after it is
        // released; -1 means no action.
        var warnDrops = -1L
        var warnSlot = -1
        var needKey = -1
        synchronized(lock) {
            if (closed) return
            val seq = videoSeq[slotIndex]
            videoSeq[slotIndex] = (videoSeq[slotIndex] + 1) and 0xFFFF
            // While awaiting, a key frame ends the wait and is queued, a config frame passes
            // through, and any other frame is counted and discarded.
            if (slotAwaitingIdr[slotIndex]) {
                if (isKey) {
                    slotAwaitingIdr[slotIndex] = false
                } else if (!isConfig) {
                    daemonVideoDrops[slotIndex]++
                    return
                }
            }
            val q = videoQueues[slotIndex]
            if (q.size >= maxVideoQueuePerSlot) {
                // Overflow first evicts every queued frame that is neither key nor config.
                // Example: 16 queued frames with 1 key frame and 15 deltas leave 1 frame and add
                // 15 drops.
                val it = q.iterator()
                var removed = 0
                while (it.hasNext()) {
                    val f = it.next()
                    if ((f.flags and 3) == 0) {
                        it.remove()
                        removed++
                    }
                }
                if (removed > 0) {
                    daemonVideoDrops[slotIndex] += removed.toLong()
                }
                // If only key and config frames remain and the queue is still full, the oldest of
                // them goes.
                if (q.size >= maxVideoQueuePerSlot) {
                    q.removeFirst()
                    daemonVideoDrops[slotIndex]++
                }
                // Continuing the example, an incoming delta frame is dropped too (drops reach 16)
                // even though space was freed; the slot then awaits a key frame and one is
                // requested.
                if (!isKey && !isConfig) {
                    slotAwaitingIdr[slotIndex] = true
                    daemonVideoDrops[slotIndex]++
                    val now = System.currentTimeMillis()
                    // At most one warning per slot every 2000 ms, reporting the running total;
                    // lastDropLogMs starts at 0, so the first overflow warns at once.
                    if (now - lastDropLogMs[slotIndex] >= 2000L) {
                        lastDropLogMs[slotIndex] = now
                        warnDrops = daemonVideoDrops[slotIndex]
                        warnSlot = slotIndex
                    }
                    needKey = slotIndex
                } else {
                    if (isKey) slotAwaitingIdr[slotIndex] = false
                    q.addLast(
                        QueuedFrame(
                            streamType = slotIndex,
                            flags = flags,
                            slotId = slotIndex,
                            seq = seq,
                            ptsUs = ptsUs,
                            payload = h264,
                        ),
                    )
                    lock.notifyAll()
                    needKey = -1
                }
            } else {
                q.addLast(
                    QueuedFrame(
                        streamType = slotIndex,
                        flags = flags,
                        slotId = slotIndex,
                        seq = seq,
                        ptsUs = ptsUs,
                        payload = h264,
                    ),
                )
                lock.notifyAll()
                needKey = -1
            }
        }
        // The callbacks run without the lock held, so producers and takeNext are not held up by
        // them.
        if (warnDrops >= 0L) {
            onDropWarning?.invoke(warnSlot, warnDrops)
        }
        if (needKey >= 0) {
            onRequestKeyFrame(needKey)
        }
    }

    /**
     * Sequence numbers and drop counts stay as they are, and this also runs after close.
     */
    fun resetSlotState(slotIndex: Int) {
        if (slotIndex !in 0..2) return
        synchronized(lock) {
            videoQueues[slotIndex].clear()
            slotAwaitingIdr[slotIndex] = false
        }
    }

    fun isSlotAwaitingIdr(slotIndex: Int): Boolean {
        if (slotIndex !in 0..2) return false
        synchronized(lock) {
            return slotAwaitingIdr[slotIndex]
        }
    }

    fun snapshotVideoDrops(slotIndex: Int): Long {
        if (slotIndex !in 0..2) return 0
        synchronized(lock) { return daemonVideoDrops[slotIndex] }
    }

    fun snapshotAudioDrops(): Long = synchronized(lock) { daemonAudioDrops }

    /**
     * Returns the next available frame and whether the caller should
     * flush the current write batch after writing it.
     *
     * We flush when:
     * - no pending frame remains to write, or
     * - current stream is audio with no pending audio right after it, or
     * - current frame's stream type is 32, 33 or 34.
     *
     * Order: audio > control > video, with video taken round-robin over slots.
     */
    fun takeNext(timeoutMs: Long = 200): DequeuedBatchItem? {
        synchronized(lock) {
            // Waits at most once, so after a timeout or a wakeup with nothing queued the method
            // returns null.
            if (!hasAnyLocked() && !closed) {
                try {
                    lock.wait(timeoutMs)
                } catch (e: InterruptedException) {
                    return null
                }
            }
            if (closed) return null
            val selected = when {
                audioQueue.isNotEmpty() -> audioQueue.removeFirst()
                controlQueue.isNotEmpty() -> controlQueue.removeFirst()
                else -> pollNextVideoLocked()
            } ?: return null
            // Example: with two audio frames and one video frame queued, the first audio frame
            // does not flush and the second does; the video frame flushes because nothing remains.
            val shouldFlushAfter = selected.let { item ->
                val isAudioBurstEnd = item.streamType == LoopbackStreamType.AUDIO_OPUS && audioQueue.isEmpty()
                val isNonAudioType = item.streamType == LoopbackStreamType.CONTROL_JSON ||
                    item.streamType == LoopbackStreamType.DAEMON_DIAGNOSTIC ||
                    item.streamType == LoopbackStreamType.DAEMON_TELEMETRY
                val noMoreTotal = !hasAnyLocked()
                noMoreTotal || isAudioBurstEnd || isNonAudioType
            }
            return DequeuedBatchItem(selected, shouldFlushAfter)
        }
    }

    /**
     * notifyAll wakes any taker blocked in wait, so it sees closed and returns null.
     */
    fun close() {
        synchronized(lock) {
            closed = true
            audioQueue.clear()
            controlQueue.clear()
            for (q in videoQueues) q.clear()
            lock.notifyAll()
        }
    }

    private fun hasAnyLocked(): Boolean {
        return audioQueue.isNotEmpty() ||
            controlQueue.isNotEmpty() ||
            videoQueues[0].isNotEmpty() ||
            videoQueues[1].isNotEmpty() ||
            videoQueues[2].isNotEmpty()
    }

    /**
     * The cursor moves just past the served slot, so a busy slot cannot starve the others.
     * Example: cursor 0, slot 0 empty and slot 1 non-empty serves slot 1 and sets the cursor to 2.
     */
    private fun pollNextVideoLocked(): QueuedFrame? {
        repeat(3) { offset ->
            val slot = (nextVideoSlotCursor + offset) % 3
            val q = videoQueues[slot]
            if (q.isNotEmpty()) {
                nextVideoSlotCursor = (slot + 1) % 3
                return q.removeFirst()
            }
        }
        return null
    }
}
