/*
 * Stand-in for org.webrtc.DataChannel of the Android WebRTC AAR: hands on to webrtc-java's
 * RTCDataChannel. Only the members the app calls are here.
 */
package org.webrtc

import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelBuffer
import dev.onvoid.webrtc.RTCDataChannelObserver
import java.nio.ByteBuffer

class DataChannel internal constructor(private val channel: RTCDataChannel) {

    /** -1 leaves a limit unset, as in the Android API. */
    class Init {
        @JvmField var ordered = true
        @JvmField var maxRetransmitTimeMs = -1
        @JvmField var maxRetransmits = -1
    }

    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

    /**
     * webrtc-java never reports buffered-amount changes; the app only reads bufferedAmount() when
     * it sends. A received buffer is valid during onMessage only, as in the Android API.
     */
    fun registerObserver(observer: Observer) = channel.registerObserver(object : RTCDataChannelObserver {
        override fun onBufferedAmountChange(previousAmount: Long) = observer.onBufferedAmountChange(previousAmount)
        override fun onStateChange() = observer.onStateChange()
        override fun onMessage(buffer: RTCDataChannelBuffer) = observer.onMessage(Buffer(buffer.data, buffer.binary))
    })

    fun state(): State = State.valueOf(channel.state.name)

    fun bufferedAmount(): Long = channel.bufferedAmount

    /**
     * webrtc-java sends a heap buffer's whole backing array, whatever its position and limit, so
     * the remaining bytes are copied into an array of their own first. It throws where the Android
     * API returns false.
     */
    fun send(buffer: Buffer): Boolean {
        val bytes = ByteArray(buffer.data.remaining())
        buffer.data.get(bytes)
        return runCatching { channel.send(RTCDataChannelBuffer(ByteBuffer.wrap(bytes), buffer.binary)) }.isSuccess
    }

    /** Closes only; the native object stays for late state() reads, as in the Android API. */
    fun close() = channel.close()
}
