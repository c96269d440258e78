/*
 * Integer stream type codes: video types use 0x00–0x02, audio uses 0x10, and control and daemon
 * types use 0x20–0x22.
 */
package org.miritix.protocol

object LoopbackStreamType {
    const val VIDEO_0: Int = 0x00
    const val VIDEO_1: Int = 0x01
    const val VIDEO_2: Int = 0x02
    const val AUDIO_OPUS: Int = 0x10
    const val CONTROL_JSON: Int = 0x20
    const val DAEMON_TELEMETRY: Int = 0x21
    const val DAEMON_DIAGNOSTIC: Int = 0x22
}
