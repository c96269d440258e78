/*
 * Channel name strings; VIDEO holds three names indexed 0 through 2.
 */
package org.miritix.protocol

object DataChannels {
    const val CONTROL: String = "nc.control"
    const val AUDIO: String = "nc.audio"
    val VIDEO: Array<String> = arrayOf("nc.video.0", "nc.video.1", "nc.video.2")
}
