/*
 * Checks DaemonOutboundScheduler's ordering and overload rules through its public calls only. The
 * scheduler helper builds one with adjustable queue limits, and its callbacks record key frame
 * requests and drop warnings in lists. drain pulls frames until the scheduler returns null. Each
 * test enqueues frames and then asserts on the frames that come out and on the drop counters. The
 * tests cover priority and flush marks, oldest-first dropping, per-slot video shedding until a key
 * frame, slot reset, and close.
 */
package org.miritix.daemon

import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DaemonOutboundSchedulerTest {
    private val keyRequests = mutableListOf<Int>()
    private val warnings = mutableListOf<Pair<Int, Long>>()

    private fun scheduler(maxAudio: Int = 16, maxVideo: Int = 16) = DaemonOutboundScheduler(
        maxAudioQueue = maxAudio,
        maxVideoQueuePerSlot = maxVideo,
        onRequestKeyFrame = { keyRequests += it },
        onDropWarning = { slot, drops -> warnings += slot to drops },
    )

    /**
     * takeNext with a short wait returns null once every queue is empty, which ends the sequence.
     */
    private fun DaemonOutboundScheduler.drain(): List<DaemonOutboundScheduler.DequeuedBatchItem> =
        generateSequence { takeNext(1) }.toList()

    @Test
    fun framesLeaveAudioFirstThenControlThenVideoRoundRobin() {
        val s = scheduler()
        // Video is enqueued first but leaves last. Enqueue order does not decide output order.
        s.enqueueVideo(0, byteArrayOf(0), 1L, 1)
        s.enqueueVideo(0, byteArrayOf(1), 2L, 0)
        s.enqueueVideo(1, byteArrayOf(2), 3L, 1)
        s.enqueueControlOrTelemetry(32, "{}".toByteArray())
        s.enqueueAudio(byteArrayOf(9), 10L, 0)
        s.enqueueAudio(byteArrayOf(9), 20L, 1)

        val out = s.drain()
        // Audio flushes at the end of its burst, control (type 32) always, video when nothing is left.
        assertEquals(listOf(16, 16, 32, 0, 1, 0), out.map { it.frame.streamType })
        assertEquals(listOf(false, true, true, false, false, true), out.map { it.shouldFlushAfter })
        // Sequence numbers count per stream. Audio gets 0 and 1, control gets 0, and slot 0 gets 0
        // then 1, while slot 1 starts at its own 0.
        assertEquals(listOf(0, 1, 0, 0, 0, 1), out.map { it.frame.seq })
        assertEquals(listOf(1, 1, 0), out.drop(3).map { it.frame.flags })
    }

    @Test
    fun fullAudioAndControlQueuesDropTheOldest() {
        val s = scheduler(maxAudio = 2)
        repeat(3) { s.enqueueAudio(ByteArray(1), it.toLong(), 0) }
        // 34 control frames go into a queue that keeps 32, so payloads 0 and 1 are lost. The
        // constructor does not set this limit.
        repeat(34) { s.enqueueControlOrTelemetry(33, byteArrayOf(it.toByte())) }
        assertEquals(1L, s.snapshotAudioDrops())
        val out = s.drain()
        // A dropped audio frame still used up its sequence number.
        assertEquals(listOf(1, 2), out.take(2).map { it.frame.seq })
        assertEquals((2 until 34).toList(), out.drop(2).map { it.frame.payload[0].toInt() })
    }

    @Test
    fun videoOverflowShedsDeltasAndWaitsForAKeyFrame() {
        val s = scheduler(maxVideo = 3)
        s.enqueueVideo(2, byteArrayOf(0), 0L, 1)
        s.enqueueVideo(2, byteArrayOf(1), 1L, 0)
        s.enqueueVideo(2, byteArrayOf(2), 2L, 0)
        s.enqueueVideo(2, byteArrayOf(3), 3L, 0)
        // The two queued deltas and the incoming one are dropped; a key frame is asked for.
        assertEquals(3L, s.snapshotVideoDrops(2))
        assertTrue(s.isSlotAwaitingIdr(2))
        assertEquals(listOf(2), keyRequests)
        assertEquals(listOf(2 to 3L), warnings)

        s.enqueueVideo(2, byteArrayOf(4), 4L, 0)
        // While the slot is waiting, the flag-0 frame counts as a fourth drop. The frame flagged 2
        // is still queued. The flag-1 frame ends the wait.
        s.enqueueVideo(2, byteArrayOf(5), 5L, 2)
        s.enqueueVideo(2, byteArrayOf(6), 6L, 1)
        assertEquals(4L, s.snapshotVideoDrops(2))
        assertFalse(s.isSlotAwaitingIdr(2))
        assertEquals(listOf(0, 5, 6), s.drain().map { it.frame.payload[0].toInt() })
        // Drop counters are kept per slot, so slot 0 is untouched by the drops on slot 2.
        assertEquals(0L, s.snapshotVideoDrops(0))
    }

    @Test
    fun overflowOfKeyFramesDropsTheOldestAndQueuesTheNew() {
        val s = scheduler(maxVideo = 2)
        // The frames all carry flag 1, so overflow drops only the oldest. The slot does not wait
        // and no key frame is requested.
        repeat(3) { s.enqueueVideo(0, byteArrayOf(it.toByte()), it.toLong(), 1) }
        assertEquals(1L, s.snapshotVideoDrops(0))
        assertFalse(s.isSlotAwaitingIdr(0))
        assertTrue(keyRequests.isEmpty())
        assertEquals(listOf(1, 2), s.drain().map { it.frame.payload[0].toInt() })
    }

    @Test
    fun resetSlotStateClearsQueueAndWait() {
        val s = scheduler(maxVideo = 1)
        s.enqueueVideo(1, ByteArray(1), 0L, 0)
        s.enqueueVideo(1, ByteArray(1), 1L, 0)
        assertTrue(s.isSlotAwaitingIdr(1))
        s.resetSlotState(1)
        assertFalse(s.isSlotAwaitingIdr(1))
        assertNull(s.takeNext(1))
        s.enqueueVideo(1, byteArrayOf(7), 2L, 0)
        // Reset does not restart numbering: the two earlier frames used 0 and 1.
        assertEquals(2, s.takeNext(1)!!.frame.seq)
    }

    @Test
    fun closeWakesAWaitingTakerAndStopsEnqueues() {
        val s = scheduler()
        var result: DaemonOutboundScheduler.DequeuedBatchItem? = null
        var done = false
        // The taker blocks for up to 10 s. The sleep lets it start waiting, so close must wake it
        // well before that time runs out.
        val taker = thread { result = s.takeNext(10_000); done = true }
        Thread.sleep(100)
        s.close()
        taker.join(10_000)
        assertTrue(done)
        assertNull(result)
        // After close, enqueued frames are ignored and takeNext returns null at once.
        s.enqueueAudio(ByteArray(1), 0L, 0)
        assertNull(s.takeNext(1))
    }
}
