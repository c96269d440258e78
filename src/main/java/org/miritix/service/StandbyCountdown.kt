/*
 * Holds a generation-tagged standby deadline and derives the minute count shown and the wait until
 * that count drops.
 */
package org.miritix.service

data class StandbyCountdown(
    val generation: Long,
    val deadlineMs: Long
) {
    // Remaining time rounded up to whole minutes
    fun minutesLeft(nowMs: Long): Long =
        (remainingMs(nowMs) + MINUTE_MS - 1) / MINUTE_MS

    // Time until minutesLeft next decreases
    fun nextTickMs(nowMs: Long): Long {
        val remainingMs = remainingMs(nowMs)
        if (remainingMs == 0L) return 0L
        // With 90,000 ms left, minutesLeft is 2 and the tick is 30,000 ms. With exactly 60,000 ms
        // left, the tick is 60,000 ms rather than 0.
        return ((remainingMs - 1) % MINUTE_MS) + 1
    }

    private fun remainingMs(nowMs: Long): Long =
        (deadlineMs - nowMs).coerceAtLeast(0L)

    companion object {
        const val MINUTE_MS = 60_000L
    }
}
