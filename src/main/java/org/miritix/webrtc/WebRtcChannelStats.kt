/*
 * Snapshot of buffered bytes and send drops, kept as arrays for video and as single values for
 * audio.
 */
package org.miritix.webrtc

internal data class WebRtcChannelStats(
    val videoBufferedBytes: LongArray,
    val videoSendDrops: LongArray,
    val audioBufferedBytes: Long,
    val audioSendDrops: Long,
)
