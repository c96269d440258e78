/*
 * Integer bit flags for audio: NONE is zero and SILENCE_RESUME uses the lowest bit.
 */
package org.miritix.protocol

object AudioFlags {
    const val NONE: Int = 0
    const val SILENCE_RESUME: Int = 0x01
}
