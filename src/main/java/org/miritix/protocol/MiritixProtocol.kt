/*
 * Frames media for a three-slot pipeline in three big-endian layouts: a 20-byte NC loopback header
 * followed by its payload, a 16-byte NV video chunk header and a 12-byte NA audio header. Loopback
 * frames are read whole from a stream, and their headers are checked for magic, version and a
 * length cap. Their flags can then be mapped into the low flag nibble of video or audio packets.
 * Video frames are split across numbered chunks that share one sequence number and timestamp,
 * while each audio payload goes into a single packet. Each parser reverses its encoder and returns
 * null rather than throwing on bad bytes. The object holds only constants, so helpers share no
 * state beyond the buffers a caller passes in.
 */
package org.miritix.protocol

import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import kotlin.math.max
import kotlin.math.min

/**
 * Miritix binary protocol codec (Android side).
 *
 * Native <-> Web uses NC loopback frames.
 *
 * This object documents the layouts and provides parser/serializer helpers.
 */
object MiritixProtocol {
    /**
     * Written into every loopback header and compared on parse. The video and audio encoders write
     * version 1 as the literal 0x10 while their parsers compare against this constant, so the two
     * must change together.
     */
    const val PROTOCOL_VERSION: Int = 1

    const val HOME_SCREEN_TARGET: String = "@miritix/home"

    /**
     * Default formatId byte for encodeAudioPacket; parseAudioPacket returns the format byte as
     * read without checking it against this value.
     */
    const val AUDIO_FORMAT_OPUS_48K_STEREO_20MS: Int = 1

    /**
     * Native <-> Web loopback header (NC).
     *
     * Byte layout (big-endian multi-byte ints):
     * - 0..1  : MAGIC ["N","C"]
     * - 2     : version (u8)
     * - 3     : streamType (u8)
     * - 4     : flags (u8)
     * - 5     : slotId (u8)
     * - 6..7  : seq (u16 BE)
     * - 8..15 : ptsUs (i64 BE)
     * - 16..19: payloadLen (u32 BE)
     * - 20..  : payload bytes
     */
    const val LOOPBACK_MAGIC_0: Byte = 0x4E // 'N'
    const val LOOPBACK_MAGIC_1: Byte = 0x43 // 'C'
    /**
     * The payload starts at this offset, and readLoopbackFrame reads exactly this many bytes
     * before parsing.
     */
    const val LOOPBACK_HEADER_SIZE: Int = 20

    // Guardrails
    const val MAX_LOOPBACK_PAYLOAD_BYTES: Int = 16 * 1024 * 1024

    /**
     * Slot/stage ids.
     * Miritix has a fixed set of three stages.
     */
    val STAGE_IDS: List<String> = listOf("stage-0", "stage-1", "stage-2")

    /**
     * Unknown ids fall back to slot 0 rather than failing, so "stage-9" and "stage-0" both give 0.
     */
    fun stageIdToSlotIndex(stageId: String): Int = when (stageId) {
        "stage-0" -> 0
        "stage-1" -> 1
        "stage-2" -> 2
        else -> 0
    }

    /**
     * Inverse of stageIdToSlotIndex; any index outside 0..2, including a negative one, yields
     * "stage-0".
     */
    fun slotIndexToStageId(slotIndex: Int): String =
        STAGE_IDS.getOrElse(slotIndex) { STAGE_IDS[0] }

    /**
     * Holds wire values widened to Int, so streamType, flags and slotId are 0..255 and seq is
     * 0..65535, while ptsUs keeps the signed 64-bit value.
     */
    data class LoopbackHeader(
        val version: Int,
        val streamType: Int,
        val flags: Int,
        val slotId: Int,
        val seq: Int,
        val ptsUs: Long,
        val payloadLen: Int
    )

    /**
     * As a data class holding a ByteArray, its equals and hashCode compare the payload by
     * reference, not by content.
     */
    data class LoopbackFrame(
        val header: LoopbackHeader,
        val payload: ByteArray,
    )

    /** Writes a loopback header into [out] at offset 0. */
    fun writeLoopbackHeader(
        out: ByteArray,
        streamType: Int,
        flags: Int,
        slotId: Int,
        seq: Int,
        ptsUs: Long,
        payloadLen: Int,
        version: Int = PROTOCOL_VERSION
    ) {
        /**
         * Only the first 20 bytes are written, so a larger buffer keeps whatever follows, which
         * lets encodeLoopbackFrame place the payload right after the header.
         */
        require(out.size >= LOOPBACK_HEADER_SIZE) { "Header buffer too small: ${out.size}" }
        require(payloadLen >= 0) { "Negative payloadLen: $payloadLen" }

        out[0] = LOOPBACK_MAGIC_0
        out[1] = LOOPBACK_MAGIC_1
        /**
         * Fields wider than a byte keep only their low 8 bits, e.g. slotId 258 is written as 2.
         */
        out[2] = (version and 0xFF).toByte()
        out[3] = (streamType and 0xFF).toByte()
        out[4] = (flags and 0xFF).toByte()
        out[5] = (slotId and 0xFF).toByte()
        /**
         * Only the low 16 bits of seq survive, so 70000 goes on the wire as 4464.
         */
        out[6] = ((seq ushr 8) and 0xFF).toByte()
        out[7] = (seq and 0xFF).toByte()
        /**
         * Here ptsUs keeps all 64 signed bits, unlike the 48-bit timestamps in video and audio
         * packets.
         */
        writeInt64BE(out, 8, ptsUs)
        /**
         * payloadLen is already known to be non-negative, so the top bit of this u32 field is
         * never set.
         */
        writeInt32BE(out, 16, payloadLen)
    }

    /** Encodes a full loopback frame (header + payload) into a fresh byte array. */
    fun encodeLoopbackFrame(
        streamType: Int,
        payload: ByteArray,
        flags: Int = 0,
        slotId: Int = 0,
        seq: Int = 0,
        ptsUs: Long = 0L,
        version: Int = PROTOCOL_VERSION
    ): ByteArray {
        val packet = ByteArray(LOOPBACK_HEADER_SIZE + payload.size)
        // The payload size becomes payloadLen, keeping the header consistent with the copied
        // bytes; no cap is applied, so a payload above MAX_LOOPBACK_PAYLOAD_BYTES encodes but
        // parseLoopbackHeader rejects it.
        writeLoopbackHeader(packet, streamType, flags, slotId, seq, ptsUs, payload.size, version)
        System.arraycopy(payload, 0, packet, LOOPBACK_HEADER_SIZE, payload.size)
        return packet
    }

    /**
     * Returns null instead of throwing for a short buffer, wrong magic, another version or an
     * out-of-range length, leaving the reaction to the caller.
     */
    fun parseLoopbackHeader(buf: ByteArray, offset: Int = 0): LoopbackHeader? {
        // Only the header must fit in buf; the payload bytes need not be present.
        if (buf.size - offset < LOOPBACK_HEADER_SIZE) return null
        if (buf[offset] != LOOPBACK_MAGIC_0 || buf[offset + 1] != LOOPBACK_MAGIC_1) return null

        val version = (buf[offset + 2].toInt() and 0xFF)
        if (version != PROTOCOL_VERSION) return null

        val streamType = (buf[offset + 3].toInt() and 0xFF)
        val flags = (buf[offset + 4].toInt() and 0xFF)
        val slotId = (buf[offset + 5].toInt() and 0xFF)
        // Two bytes combined as unsigned, e.g. 0x01 0x02 gives 258.
        val seq = ((buf[offset + 6].toInt() and 0xFF) shl 8) or (buf[offset + 7].toInt() and 0xFF)
        val ptsUs = readInt64BE(buf, offset + 8)
        // Read as a signed Int, so a u32 length with its top bit set, such as 0x80000000, comes
        // back negative and is rejected below.
        val payloadLen = readInt32BE(buf, offset + 16)

        // The cap also bounds the array that readLoopbackFrame allocates from this length.
        if (payloadLen < 0 || payloadLen > MAX_LOOPBACK_PAYLOAD_BYTES) return null

        return LoopbackHeader(
            version = version,
            streamType = streamType,
            flags = flags,
            slotId = slotId,
            seq = seq,
            ptsUs = ptsUs,
            payloadLen = payloadLen
        )
    }

    /**
     * Reads exactly one loopback frame from the input stream.
     * @return null on EOF before a complete header was read.
     */
    fun readLoopbackFrame(
        input: DataInputStream,
        headerBuf: ByteArray = ByteArray(LOOPBACK_HEADER_SIZE)
    ): LoopbackFrame? {
        // Read first magic byte
        val first = input.read()
        // Reading one byte first tells a clean end of stream, which returns null, apart from a
        // frame cut off partway.
        if (first == -1) return null
        headerBuf[0] = first.toByte()

        try {
            // headerBuf must hold at least LOOPBACK_HEADER_SIZE bytes; reusing one buffer across
            // calls avoids an allocation per frame.
            input.readFully(headerBuf, 1, LOOPBACK_HEADER_SIZE - 1)
        } catch (e: EOFException) {
            // A header cut short after its first byte is also reported as end of stream, and the
            // partial bytes are dropped.
            return null
        }

        // A complete but invalid header throws instead of returning null, and no attempt is made
        // to skip ahead to the next magic.
        val header = parseLoopbackHeader(headerBuf)
            ?: throw IOException(
                "Invalid loopback NC header: magic=0x${headerBuf[0].toInt().and(0xFF).toString(16)}" +
                    "${headerBuf[1].toInt().and(0xFF).toString(16)} ver=${headerBuf[2].toInt().and(0xFF)}"
            )

        // The length is at most 16 MiB, as parseLoopbackHeader has already checked; a length of
        // zero gives an empty array.
        val payload = ByteArray(header.payloadLen)
        if (header.payloadLen > 0) {
            // An end of stream inside the payload is not caught here, so EOFException reaches the
            // caller instead of the null used for headers.
            input.readFully(payload)
        }

        return LoopbackFrame(header = header, payload = payload)
    }

    // =========================================================================
    // Video/audio transport helpers
    // =========================================================================

    const val VIDEO_MAGIC_0: Byte = 0x4E // 'N'
    const val VIDEO_MAGIC_1: Byte = 0x56 // 'V'
    /**
     * Video header, big-endian: bytes 0..1 magic, 2 version in the high nibble and flags in the
     * low, 3 slot index, 4..5 frame sequence, 6..7 chunk index, 8..9 chunk count, 10..15 u48
     * timestamp.
     */
    const val VIDEO_HEADER_SIZE: Int = 16
    /**
     * Payload bytes per chunk, excluding the header, so a full chunk packet is 4112 bytes.
     */
    const val DEFAULT_VIDEO_CHUNK_BYTES: Int = 4096

    const val AUDIO_MAGIC_0: Byte = 0x4E // 'N'
    const val AUDIO_MAGIC_1: Byte = 0x41 // 'A'
    /**
     * Audio header: bytes 0..1 magic, 2 version and flags nibbles, 3 format id, 4..5 sequence,
     * 6..11 u48 timestamp.
     */
    const val AUDIO_HEADER_SIZE: Int = 12

    /**
     * Keeps the low 48 bits, the width of the timestamp fields; 2^48 microseconds is a little over
     * 8.9 years.
     */
    private const val U48_MASK: Long = 0xFFFFFFFFFFFFL

    /**
     * For a chunk returned by parseVideoChunk, chunkIdx is always below chunkCount.
     */
    data class VideoChunk(
        val version: Int,
        val flags: Int,
        val slotIndex: Int,
        val frameSeq: Int,
        val chunkIdx: Int,
        val chunkCount: Int,
        val ptsUs: Long,
        val payload: ByteArray,
    )

    data class AudioPacket(
        val version: Int,
        val flags: Int,
        val formatId: Int,
        val audioSeq: Int,
        val ptsUs: Long,
        val payload: ByteArray,
    )

    /** Maps loopback stream flags to video wire flags (low two bits kept). */
    fun loopbackToVideoFlags(loopbackFlags: Int): Int = loopbackFlags and 0x03

    /** Maps loopback stream flag 0x04 to audio wire flags bit0. */
    fun loopbackToAudioFlags(loopbackFlags: Int): Int =
        if ((loopbackFlags and LoopbackFlags.SILENCE_RESUME) != 0) AudioFlags.SILENCE_RESUME else AudioFlags.NONE

    /** Splits an H.264 frame into video transport chunks. */
    fun encodeVideoChunks(
        slotIndex: Int,
        frameSeq: Int,
        ptsUs: Long,
        flags: Int,
        h264: ByteArray,
        maxChunkBytes: Int = DEFAULT_VIDEO_CHUNK_BYTES,
    ): List<ByteArray> {
        // Only the three stage slots are accepted, matching STAGE_IDS.
        require(slotIndex in 0..2) { "Invalid slotIndex: $slotIndex" }
        // Keeps the ceiling division below from dividing by zero.
        require(maxChunkBytes > 0) { "maxChunkBytes must be > 0" }

        // Ceiling division with at least one chunk: 10000 bytes at 4096 per chunk gives (10000 +
        // 4095) / 4096 = 3 chunks of 4096, 4096 and 1808 bytes. An empty frame still yields one
        // header-only chunk.
        val chunkCount = max(1, (h264.size + maxChunkBytes - 1) / maxChunkBytes)
        // Index and count are u16 fields, which limits a frame to 65535 chunks, about 256 MiB at
        // the default chunk size.
        require(chunkCount <= 0xFFFF) { "Frame too large to chunk: $chunkCount > 65535" }

        // Only the low nibble of the caller's flags is kept, and version 1 goes in the high
        // nibble, so flags 0x03 become 0x13.
        val wireFlags = (flags and 0x0F) or 0x10
        // Every chunk of one frame carries the same wrapped sequence, which is what groups them on
        // receipt.
        val seq16 = frameSeq and 0xFFFF
        // Negative timestamps become 0, and larger values keep only their low 48 bits.
        val ptsUs48 = ptsUs.coerceAtLeast(0L) and U48_MASK
        val out = ArrayList<ByteArray>(chunkCount)

        for (i in 0 until chunkCount) {
            // Chunks cover consecutive slices of h264 in order, and only the last one can be
            // shorter.
            val start = i * maxChunkBytes
            val end = min(h264.size, start + maxChunkBytes)
            // Guards the empty-frame case, where start and end are both 0.
            val payloadLen = max(0, end - start)
            val packet = ByteArray(VIDEO_HEADER_SIZE + payloadLen)
            packet[0] = VIDEO_MAGIC_0
            packet[1] = VIDEO_MAGIC_1
            packet[2] = wireFlags.toByte()
            packet[3] = (slotIndex and 0xFF).toByte()
            packet[4] = ((seq16 ushr 8) and 0xFF).toByte()
            packet[5] = (frameSeq and 0xFF).toByte()
            packet[6] = ((i ushr 8) and 0xFF).toByte()
            packet[7] = (i and 0xFF).toByte()
            packet[8] = ((chunkCount ushr 8) and 0xFF).toByte()
            packet[9] = (chunkCount and 0xFF).toByte()
            writeUint48BE(packet, 10, ptsUs48)
            if (payloadLen > 0) {
                System.arraycopy(h264, start, packet, VIDEO_HEADER_SIZE, payloadLen)
            }
            out.add(packet)
        }

        return out
    }

    /** Parses a video chunk packet. Returns null for invalid packets. */
    fun parseVideoChunk(bytes: ByteArray): VideoChunk? {
        // Header size is the only length check; any remaining bytes, including none, become the
        // payload.
        if (bytes.size < VIDEO_HEADER_SIZE) return null
        if (bytes[0] != VIDEO_MAGIC_0 || bytes[1] != VIDEO_MAGIC_1) return null

        val versionAndFlags = bytes[2].toInt() and 0xFF
        // A version/flags byte of 0x13 yields version 1 and flags 0x3.
        val version = (versionAndFlags ushr 4) and 0x0F
        if (version != PROTOCOL_VERSION) return null

        val flags = versionAndFlags and 0x0F
        // The slot index is not range-checked, so any value up to 255 is returned as read.
        val slotIndex = bytes[3].toInt() and 0xFF
        val frameSeq = ((bytes[4].toInt() and 0xFF) shl 8) or (bytes[5].toInt() and 0xFF)
        val chunkIdx = ((bytes[6].toInt() and 0xFF) shl 8) or (bytes[7].toInt() and 0xFF)
        val chunkCount = ((bytes[8].toInt() and 0xFF) shl 8) or (bytes[9].toInt() and 0xFF)
        // Rejects a zero count and an index at or past the count, e.g. index 3 with count 3;
        // payload size is not checked against any chunk size.
        if (chunkCount <= 0 || chunkIdx >= chunkCount) return null

        val ptsUs = readUint48BE(bytes, 10)
        // Copies the payload, so the returned chunk does not share storage with bytes.
        val payload = bytes.copyOfRange(VIDEO_HEADER_SIZE, bytes.size)
        return VideoChunk(
            version = version,
            flags = flags,
            slotIndex = slotIndex,
            frameSeq = frameSeq,
            chunkIdx = chunkIdx,
            chunkCount = chunkCount,
            ptsUs = ptsUs,
            payload = payload,
        )
    }

    /** Encodes an audio packet. */
    fun encodeAudioPacket(
        audioSeq: Int,
        ptsUs: Long,
        flags: Int,
        opusBytes: ByteArray,
        formatId: Int = AUDIO_FORMAT_OPUS_48K_STEREO_20MS,
    ): ByteArray {
        // Uses the same nibble packing as video, so an audio flag of 1 from loopbackToAudioFlags
        // gives 0x11.
        val wireFlags = (flags and 0x0F) or 0x10
        val seq16 = audioSeq and 0xFFFF
        val ptsUs48 = ptsUs.coerceAtLeast(0L) and U48_MASK
        // One packet per Opus payload with no chunking and no size limit, so the packet is 12
        // bytes plus the payload.
        val packet = ByteArray(AUDIO_HEADER_SIZE + opusBytes.size)
        packet[0] = AUDIO_MAGIC_0
        packet[1] = AUDIO_MAGIC_1
        packet[2] = wireFlags.toByte()
        packet[3] = (formatId and 0xFF).toByte()
        packet[4] = ((seq16 ushr 8) and 0xFF).toByte()
        packet[5] = (audioSeq and 0xFF).toByte()
        writeUint48BE(packet, 6, ptsUs48)
        if (opusBytes.isNotEmpty()) {
            System.arraycopy(opusBytes, 0, packet, AUDIO_HEADER_SIZE, opusBytes.size)
        }
        return packet
    }

    /** Parses an audio packet. Returns null for invalid packets. */
    fun parseAudioPacket(bytes: ByteArray): AudioPacket? {
        if (bytes.size < AUDIO_HEADER_SIZE) return null
        if (bytes[0] != AUDIO_MAGIC_0 || bytes[1] != AUDIO_MAGIC_1) return null

        val versionAndFlags = bytes[2].toInt() and 0xFF
        val version = (versionAndFlags ushr 4) and 0x0F
        // Packets of any other protocol version are dropped as null.
        if (version != PROTOCOL_VERSION) return null

        val flags = versionAndFlags and 0x0F
        val formatId = bytes[3].toInt() and 0xFF
        val audioSeq = ((bytes[4].toInt() and 0xFF) shl 8) or (bytes[5].toInt() and 0xFF)
        val ptsUs = readUint48BE(bytes, 6)
        // Everything after byte 12 is the payload, which may be empty.
        val payload = bytes.copyOfRange(AUDIO_HEADER_SIZE, bytes.size)

        return AudioPacket(
            version = version,
            flags = flags,
            formatId = formatId,
            audioSeq = audioSeq,
            ptsUs = ptsUs,
            payload = payload,
        )
    }

    /**
     * Stores the two's-complement bits of any Int, most significant byte first.
     */
    private fun writeInt32BE(buf: ByteArray, off: Int, v: Int) {
        buf[off] = ((v ushr 24) and 0xFF).toByte()
        buf[off + 1] = ((v ushr 16) and 0xFF).toByte()
        buf[off + 2] = ((v ushr 8) and 0xFF).toByte()
        buf[off + 3] = (v and 0xFF).toByte()
    }

    /**
     * Reassembles a signed Int, so a top byte of 0x80 or more gives a negative result.
     */
    private fun readInt32BE(buf: ByteArray, off: Int): Int {
        return ((buf[off].toInt() and 0xFF) shl 24) or
            ((buf[off + 1].toInt() and 0xFF) shl 16) or
            ((buf[off + 2].toInt() and 0xFF) shl 8) or
            (buf[off + 3].toInt() and 0xFF)
    }

    /**
     * Stores all 64 bits including the sign, so a negative ptsUs round-trips through readInt64BE.
     */
    private fun writeInt64BE(buf: ByteArray, off: Int, v: Long) {
        buf[off] = ((v ushr 56) and 0xFF).toByte()
        buf[off + 1] = ((v ushr 48) and 0xFF).toByte()
        buf[off + 2] = ((v ushr 40) and 0xFF).toByte()
        buf[off + 3] = ((v ushr 32) and 0xFF).toByte()
        buf[off + 4] = ((v ushr 24) and 0xFF).toByte()
        buf[off + 5] = ((v ushr 16) and 0xFF).toByte()
        buf[off + 6] = ((v ushr 8) and 0xFF).toByte()
        buf[off + 7] = (v and 0xFF).toByte()
    }

    /**
     * Each byte is masked before shifting because toLong sign-extends; without the mask, byte 0xFF
     * would set every upper bit.
     */
    private fun readInt64BE(buf: ByteArray, off: Int): Long {
        return ((buf[off].toLong() and 0xFF) shl 56) or
            ((buf[off + 1].toLong() and 0xFF) shl 48) or
            ((buf[off + 2].toLong() and 0xFF) shl 40) or
            ((buf[off + 3].toLong() and 0xFF) shl 32) or
            ((buf[off + 4].toLong() and 0xFF) shl 24) or
            ((buf[off + 5].toLong() and 0xFF) shl 16) or
            ((buf[off + 6].toLong() and 0xFF) shl 8) or
            (buf[off + 7].toLong() and 0xFF)
    }

    /**
     * Masks again, so bits above 47 never reach the buffer even when a caller skips U48_MASK.
     */
    private fun writeUint48BE(buf: ByteArray, off: Int, v: Long) {
        val value = v and U48_MASK
        buf[off] = ((value ushr 40) and 0xFF).toByte()
        buf[off + 1] = ((value ushr 32) and 0xFF).toByte()
        buf[off + 2] = ((value ushr 24) and 0xFF).toByte()
        buf[off + 3] = ((value ushr 16) and 0xFF).toByte()
        buf[off + 4] = ((value ushr 8) and 0xFF).toByte()
        buf[off + 5] = (value and 0xFF).toByte()
    }

    /**
     * Six bytes fill only bits 0..47, so the result is always in 0..2^48-1 and never negative.
     */
    private fun readUint48BE(buf: ByteArray, off: Int): Long {
        return ((buf[off].toLong() and 0xFF) shl 40) or
            ((buf[off + 1].toLong() and 0xFF) shl 32) or
            ((buf[off + 2].toLong() and 0xFF) shl 24) or
            ((buf[off + 3].toLong() and 0xFF) shl 16) or
            ((buf[off + 4].toLong() and 0xFF) shl 8) or
            (buf[off + 5].toLong() and 0xFF)
    }
}
