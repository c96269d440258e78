/*
 * Round-trips the binary formats in MiritixProtocol: loopback frames read from a stream, video
 * chunks, audio packets, and the mapping from stage id to slot index. Each format is also fed
 * short, altered or out-of-range input, to check which cases return null and which throw.
 */
package org.miritix.protocol

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class MiritixProtocolTest {
    /**
     * Joins the parts into one stream so that frames are read back to back.
     */
    private fun stream(vararg parts: ByteArray): DataInputStream {
        val out = ByteArrayOutputStream()
        parts.forEach { out.write(it) }
        return DataInputStream(ByteArrayInputStream(out.toByteArray()))
    }

    @Test
    fun loopbackFramesAreReadBackFromAStream() {
        // The daemon's writer puts a header and then the payload; the phone sends whole frames.
        val hdr = ByteArray(MiritixProtocol.LOOPBACK_HEADER_SIZE)
        val h264 = byteArrayOf(0, 0, 0, 1, 0x65)
        // seq 70000 reads back as 4464, which is 70000 minus 65536, so the header keeps 16 bits of
        // sequence; the negative pts of -5 survives.
        MiritixProtocol.writeLoopbackHeader(hdr, LoopbackStreamType.VIDEO_2, LoopbackFlags.KEYFRAME, 2, 70000, -5L, h264.size)
        val cmd = """{"cmd":"daemon.panelRenew"}""".toByteArray()
        // A pts of 1 shl 40 is kept whole, so the pts field is wider than 32 bits.
        val control = MiritixProtocol.encodeLoopbackFrame(LoopbackStreamType.CONTROL_JSON, cmd, seq = 7, ptsUs = 1L shl 40)
        // An empty payload still makes a frame, and it is read back below with zero bytes rather
        // than as null.
        val empty = MiritixProtocol.encodeLoopbackFrame(LoopbackStreamType.DAEMON_TELEMETRY, ByteArray(0))
        val input = stream(hdr, h264, control, empty)
        val buf = ByteArray(MiritixProtocol.LOOPBACK_HEADER_SIZE)

        val video = MiritixProtocol.readLoopbackFrame(input, buf)!!
        assertEquals(MiritixProtocol.LoopbackHeader(1, 2, 1, 2, 4464, -5L, 5), video.header)
        assertArrayEquals(h264, video.payload)
        val ctl = MiritixProtocol.readLoopbackFrame(input, buf)!!
        assertEquals(MiritixProtocol.LoopbackHeader(1, 0x20, 0, 0, 7, 1L shl 40, cmd.size), ctl.header)
        assertArrayEquals(cmd, ctl.payload)
        assertEquals(0, MiritixProtocol.readLoopbackFrame(input, buf)!!.payload.size)
        // Once the stream is used up, the read returns null.
        assertNull(MiritixProtocol.readLoopbackFrame(input, buf))
    }

    @Test
    fun truncatedHeaderEndsTheStreamButTruncatedPayloadThrows() {
        val frame = MiritixProtocol.encodeLoopbackFrame(LoopbackStreamType.CONTROL_JSON, ByteArray(10))
        // Twelve bytes end inside the header and read as a clean end. Twenty-five bytes hold the
        // whole header but cut the 10-byte payload short, which throws EOFException.
        assertNull(MiritixProtocol.readLoopbackFrame(stream(frame.copyOf(12))))
        assertThrows(EOFException::class.java) { MiritixProtocol.readLoopbackFrame(stream(frame.copyOf(25))) }
    }

    @Test
    fun badLoopbackHeadersAreRejected() {
        val good = MiritixProtocol.encodeLoopbackFrame(LoopbackStreamType.CONTROL_JSON, ByteArray(3))
        // Byte 1 is part of the magic; read from a stream, a bad magic throws instead of returning
        // null.
        val badMagic = good.copyOf().also { it[1] = 'X'.code.toByte() }
        assertThrows(IOException::class.java) { MiritixProtocol.readLoopbackFrame(stream(badMagic)) }
        val v2 = MiritixProtocol.encodeLoopbackFrame(LoopbackStreamType.CONTROL_JSON, ByteArray(0), version = 2)
        // parseLoopbackHeader returns null for version 2 and for a header read four bytes late.
        assertNull(MiritixProtocol.parseLoopbackHeader(v2))
        assertNull(MiritixProtocol.parseLoopbackHeader(good, offset = 4))
        // A length over the 16 MiB cap, and a u32 length with its top bit set.
        val hdr = ByteArray(MiritixProtocol.LOOPBACK_HEADER_SIZE)
        MiritixProtocol.writeLoopbackHeader(hdr, 0x20, 0, 0, 0, 0L, MiritixProtocol.MAX_LOOPBACK_PAYLOAD_BYTES + 1)
        assertNull(MiritixProtocol.parseLoopbackHeader(hdr))
        // Byte 16 is the length's high byte, so 0x80 there gives a length of at least 2^31.
        hdr[16] = 0x80.toByte()
        assertNull(MiritixProtocol.parseLoopbackHeader(hdr))
        assertEquals(3, MiritixProtocol.parseLoopbackHeader(good)!!.payloadLen)
    }

    @Test
    fun videoFramesSplitIntoChunksAndReassemble() {
        val h264 = ByteArray(10000) { it.toByte() }
        val flags = MiritixProtocol.loopbackToVideoFlags(LoopbackFlags.KEYFRAME or LoopbackFlags.CODEC_CONFIG or LoopbackFlags.SILENCE_RESUME)
        val ptsUs = (1L shl 48) + 1234L
        val packets = MiritixProtocol.encodeVideoChunks(1, 65537, ptsUs, flags, h264)
        // Each chunk carries a 16-byte header and up to 4096 bytes of the 10000: 4112, 4112, then
        // 1808 + 16 = 1824.
        assertEquals(listOf(4112, 4112, 1824), packets.map { it.size })
        val chunks = packets.map { MiritixProtocol.parseVideoChunk(it)!! }
        chunks.forEachIndexed { i, c ->
            assertEquals(listOf(1, 0x3, 1, 1, i, 3), listOf(c.version, c.flags, c.slotIndex, c.frameSeq, c.chunkIdx, c.chunkCount))
            // The 1 shl 48 part of the pts is dropped, leaving 1234.
            assertEquals(1234L, c.ptsUs)
        }
        assertArrayEquals(h264, chunks.flatMap { it.payload.toList() }.toByteArray())

        val empty = MiritixProtocol.encodeVideoChunks(0, 0, -1L, VideoFlags.NONE, ByteArray(0))
        val only = MiritixProtocol.parseVideoChunk(empty.single())!!
        // An empty frame still yields one chunk, and its pts of -1 reads back as 0.
        assertEquals(listOf(0, 1, 0), listOf(only.payload.size, only.chunkCount, only.ptsUs.toInt()))
        assertThrows(IllegalArgumentException::class.java) {
            // Slot index 3 is refused at encode time.
            MiritixProtocol.encodeVideoChunks(3, 0, 0L, 0, ByteArray(1))
        }
    }

    @Test
    fun badVideoChunksAreRejected() {
        // A 4-byte chunk limit splits 8 bytes into two chunks, and the second one, index 1, is
        // used.
        val packet = MiritixProtocol.encodeVideoChunks(0, 9, 0L, VideoFlags.KEYFRAME, ByteArray(8), maxChunkBytes = 4)[1]
        fun altered(i: Int, v: Int) = packet.copyOf().also { it[i] = v.toByte() }
        // Fifteen bytes is below the 16-byte chunk header.
        assertNull(MiritixProtocol.parseVideoChunk(packet.copyOf(15)))
        // Each altered byte below must make the chunk unparseable, while the unaltered packet
        // still parses.
        assertNull(MiritixProtocol.parseVideoChunk(altered(1, 'A'.code)))
        assertNull(MiritixProtocol.parseVideoChunk(altered(2, 0x21)))
        assertNull(MiritixProtocol.parseVideoChunk(altered(7, 2)))
        assertNull(MiritixProtocol.parseVideoChunk(altered(9, 0)))
        assertEquals(1, MiritixProtocol.parseVideoChunk(packet)!!.chunkIdx)
    }

    @Test
    fun audioPacketsCarryTheSilenceFlagAndWrapTheirSequence() {
        val opus = byteArrayOf(1, 2, 3)
        val flags = MiritixProtocol.loopbackToAudioFlags(LoopbackFlags.SILENCE_RESUME)
        // audioSeq 65541 wraps to 5 in the packet.
        val pkt = MiritixProtocol.encodeAudioPacket(65536 + 5, 20_000L, flags, opus)
        // Byte 2 is 0x11 for this packet, and changing it to 0x01 makes the packet unparseable
        // below.
        assertEquals(0x11, pkt[2].toInt())
        val a = MiritixProtocol.parseAudioPacket(pkt)!!
        assertEquals(listOf(1, AudioFlags.SILENCE_RESUME, 1, 5), listOf(a.version, a.flags, a.formatId, a.audioSeq))
        assertEquals(20_000L, a.ptsUs)
        assertArrayEquals(opus, a.payload)
        // KEYFRAME has no audio counterpart and maps to 0.
        assertEquals(0, MiritixProtocol.loopbackToAudioFlags(LoopbackFlags.KEYFRAME))
        assertEquals(0, MiritixProtocol.parseAudioPacket(MiritixProtocol.encodeAudioPacket(0, 0L, 0, ByteArray(0)))!!.payload.size)

        // Eleven bytes are too short for the audio header.
        assertNull(MiritixProtocol.parseAudioPacket(pkt.copyOf(11)))
        assertNull(MiritixProtocol.parseAudioPacket(pkt.copyOf().also { it[1] = 'V'.code.toByte() }))
        assertNull(MiritixProtocol.parseAudioPacket(pkt.copyOf().also { it[2] = 0x01 }))
    }

    @Test
    fun unknownStagesFallBackToSlotZero() {
        assertEquals(2, MiritixProtocol.stageIdToSlotIndex("stage-2"))
        // Unknown stage ids fall back to slot 0, and a negative slot maps to stage-0.
        assertEquals(0, MiritixProtocol.stageIdToSlotIndex("stage-9"))
        assertEquals("stage-1", MiritixProtocol.slotIndexToStageId(1))
        assertEquals("stage-0", MiritixProtocol.slotIndexToStageId(-1))
    }
}
