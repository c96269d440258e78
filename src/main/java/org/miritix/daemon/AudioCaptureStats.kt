package org.miritix.daemon

/**
 * Audio capture counters.
 *
 *   - [captured]          — frames captured
 *   - [silenceSkipped]    — frames skipped as silence
 *   - [dropped]           — frames dropped
 *   - [unsupportedReason] — reason text when audio capture is unsupported, otherwise null
 */
data class AudioCaptureStats(
    val captured: Long,
    val silenceSkipped: Long,
    val dropped: Long,
    val unsupportedReason: String?,
)
