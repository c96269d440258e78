/*
 * Bit flags whose KEYFRAME and CODEC_CONFIG values match those in LoopbackFlags.
 */
package org.miritix.protocol

object VideoFlags {
    const val NONE: Int = 0
    const val KEYFRAME: Int = 0x01
    const val CODEC_CONFIG: Int = 0x02
}
