/*
 * Distinct single-bit values, so they combine with bitwise OR; SILENCE_RESUME is 0x04 here, not
 * 0x01.
 */
package org.miritix.protocol

object LoopbackFlags {
    const val NONE: Int = 0
    const val KEYFRAME: Int = 0x01
    const val CODEC_CONFIG: Int = 0x02
    const val SILENCE_RESUME: Int = 0x04
}
