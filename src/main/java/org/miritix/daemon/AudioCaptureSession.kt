/*
 * Captures what the device plays through REMOTE_SUBMIX (48 kHz stereo 16-bit PCM; while capture
 * runs, the device's own output goes to the submix) and encodes it on one thread to Opus in 20 ms
 * frames (MiritixProtocol.AUDIO_FORMAT_OPUS_48K_STEREO_20MS). Silent frames are counted and not
 * encoded; the first frame after silence carries LoopbackFlags.SILENCE_RESUME. Timestamps follow
 * the samples read, silent ones included.
 */
package org.miritix.daemon

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import org.miritix.protocol.LoopbackFlags

class AudioCaptureSession(private val onFrame: (ByteArray, Long, Int) -> Unit) {
    @Volatile
    private var worker: Thread? = null

    @Volatile
    private var unsupportedReason: String? = null
    private val captured = AtomicLong()
    private val silenceSkipped = AtomicLong()
    private val dropped = AtomicLong()

    @Synchronized
    fun start() {
        if (worker != null) return
        val thread = Thread({
            try {
                capture()
            } finally {
                // Ended on its own (no recorder or encoder, or a read failed): a later start() begins anew.
                if (worker === Thread.currentThread()) synchronized(this) { if (worker === Thread.currentThread()) worker = null }
            }
        }, "daemon-audio-capture").apply { isDaemon = true }
        worker = thread
        thread.start()
    }

    @Synchronized
    fun stop() {
        val thread = worker ?: return
        worker = null
        runCatching { thread.join(500) }
    }

    fun snapshotStats(): AudioCaptureStats =
        AudioCaptureStats(captured.get(), silenceSkipped.get(), dropped.get(), unsupportedReason)

    private fun capture() {
        val record = runCatching {
            val builder = AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.REMOTE_SUBMIX)
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build()
                )
                .setBufferSizeInBytes(FRAME_BYTES * 8)
            // Since Android 12 the recording is attributed to a context: the shell's.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) HiddenApi.getShellContext()?.let { builder.setContext(it) }
            builder.build().also { check(it.state == AudioRecord.STATE_INITIALIZED) { "AudioRecord not initialized" } }
        }.getOrElse {
            unsupportedReason = "无法录制系统声音（REMOTE_SUBMIX）：${it.message}"
            return
        }
        val encoder = runCatching {
            MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS).apply {
                val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, SAMPLE_RATE, CHANNELS).apply {
                    setInteger(MediaFormat.KEY_BIT_RATE, BITRATE_BPS)
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, FRAME_BYTES)
                }
                configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                start()
            }
        }.getOrElse {
            record.release()
            unsupportedReason = "设备不支持 Opus 编码：${it.message}"
            return
        }
        unsupportedReason = null
        val pcm = ByteArray(FRAME_BYTES)
        val info = MediaCodec.BufferInfo()
        var samples = 0L
        var inSilence = false
        var flags = LoopbackFlags.NONE
        try {
            record.startRecording()
            while (worker === Thread.currentThread()) {
                val read = record.read(pcm, 0, FRAME_BYTES)
                check(read > 0) { "AudioRecord.read returned $read" }
                val ptsUs = samples * 1_000_000L / SAMPLE_RATE
                samples += read / (CHANNELS * 2)
                if (isSilent(pcm, read)) {
                    silenceSkipped.incrementAndGet()
                    inSilence = true
                    continue
                }
                if (inSilence) flags = LoopbackFlags.SILENCE_RESUME
                inSilence = false
                val input = encoder.dequeueInputBuffer(INPUT_TIMEOUT_US)
                if (input < 0) {
                    dropped.incrementAndGet()
                    continue
                }
                encoder.getInputBuffer(input)!!.apply {
                    clear()
                    put(pcm, 0, read)
                }
                encoder.queueInputBuffer(input, 0, read, ptsUs, 0)
                while (true) {
                    val output = encoder.dequeueOutputBuffer(info, 0L)
                    if (output == MediaCodec.INFO_TRY_AGAIN_LATER) break
                    if (output < 0) continue
                    val buffer = encoder.getOutputBuffer(output)
                    if (buffer != null && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        val opus = ByteArray(info.size)
                        buffer.position(info.offset)
                        buffer.get(opus)
                        captured.incrementAndGet()
                        onFrame(opus, info.presentationTimeUs, flags)
                        flags = LoopbackFlags.NONE
                    }
                    encoder.releaseOutputBuffer(output, false)
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "audio capture ended: ${t.message}")
        } finally {
            runCatching { record.stop() }
            record.release()
            runCatching { encoder.stop() }
            encoder.release()
        }
    }

    private fun isSilent(pcm: ByteArray, length: Int): Boolean {
        for (i in 0 until length - 1 step 2) {
            val sample = (pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)
            if (abs(sample) > SILENCE_LEVEL) return false
        }
        return true
    }

    private companion object {
        const val TAG = "AudioCaptureSession"
        const val SAMPLE_RATE = 48_000
        const val CHANNELS = 2

        /** 20 ms of 16-bit stereo. */
        const val FRAME_BYTES = SAMPLE_RATE / 50 * CHANNELS * 2
        const val BITRATE_BPS = 128_000
        const val INPUT_TIMEOUT_US = 20_000L

        /** Samples within ±8 of zero (about -72 dBFS) count as silence. */
        const val SILENCE_LEVEL = 8
    }
}
