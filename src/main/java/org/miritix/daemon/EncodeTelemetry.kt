package org.miritix.daemon

/** Encoder frame rate and bitrate. */
data class EncodeTelemetry(
    val encodeFps: Double,
    val encodeBitrateBps: Long,
)
