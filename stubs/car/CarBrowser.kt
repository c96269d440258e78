/*
 * Stand-in for the car's web browser, the web peer of a cast: it joins the room on the edge server
 * as role=web (WebPeer), answers each offer of the phone with webrtc-java on one peer connection
 * (a later offer with an ICE restart is answered on the same one), trickles its own candidates
 * tagged with the offer's negotiationId, and adds the phone's. On the channels the phone opens it
 * receives control JSON (nc.control), video frames (nc.video.N, put together from their chunks)
 * and Opus packets (nc.audio), both parsed with MiritixProtocol, and it sends control JSON back.
 * A cast.request of the phone is accepted at once with a cast.accept carrying a new negotiationId,
 * as the car's user accepting it would. A test drives it: join(), then read the queues and call
 * sendControl().
 */
package org.miritix.stubs.car

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelBuffer
import dev.onvoid.webrtc.RTCDataChannelObserver
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.miritix.protocol.DataChannels
import org.miritix.protocol.MiritixProtocol
import org.miritix.protocol.NcCmd
import org.miritix.stubs.edge.WebPeer

class CarBrowser(serverUrl: String, roomId: String, name: String = "车机浏览器") {
    /** One access unit of a video slot, put together from all of its chunks. */
    class VideoFrame(val slotIndex: Int, val frameSeq: Int, val ptsUs: Long, val flags: Int, val h264: ByteArray)

    /** Signaling; messages other than offer and candidate go to its inbox (await works on them). */
    val peer = WebPeer(serverUrl, roomId, name)
    val controlMessages = LinkedBlockingQueue<JSONObject>()
    val videoFrames = LinkedBlockingQueue<VideoFrame>()
    val audioPackets = LinkedBlockingQueue<MiritixProtocol.AudioPacket>()
    /** Offers answered so far. */
    val answered = AtomicInteger()

    private val factory = PeerConnectionFactory(HeadlessAudioDeviceModule())
    /** Signaling is handled in arrival order on one thread, so a candidate never overtakes its offer. */
    private val signalingThread = Executors.newSingleThreadExecutor { Thread(it, "car-signaling").apply { isDaemon = true } }
    private var pc: RTCPeerConnection? = null
    /** negotiationId of the offer answered last. */
    @Volatile var negotiationId: String? = null
        private set
    private val channels = ConcurrentHashMap<String, RTCDataChannel>()
    /** Chunks of frames not yet complete, by slot and frame sequence. */
    private val partialFrames = HashMap<Pair<Int, Int>, Array<ByteArray?>>()

    fun join(): CarBrowser {
        peer.onMessage = { msg -> signalingThread.execute { onSignal(msg) } }
        peer.connect()
        return this
    }

    /** Sends control JSON to the phone on nc.control; false before the phone opened it. */
    fun sendControl(json: JSONObject): Boolean {
        val channel = channels[DataChannels.CONTROL] ?: return false
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        return runCatching { channel.send(RTCDataChannelBuffer(ByteBuffer.wrap(bytes), false)) }.isSuccess
    }

    fun close() {
        peer.close()
        signalingThread.submit {
            pc?.close()
            factory.dispose()
        }.get(5, TimeUnit.SECONDS)
        signalingThread.shutdown()
    }

    private fun onSignal(msg: JSONObject) {
        when (msg.optString("type")) {
            "offer" -> answer(msg)
            "candidate" -> pc?.addIceCandidate(
                RTCIceCandidate(msg.optString("sdpMid"), msg.optInt("sdpMLineIndex"), msg.getString("candidate")),
            )
            else -> {
                if (msg.optString("type") == "command" && msg.optString("cmdType") == NcCmd.CAST_REQUEST) {
                    peer.sendCommand(NcCmd.CAST_ACCEPT, negotiationId = UUID.randomUUID().toString())
                }
                peer.inbox.add(msg)
            }
        }
    }

    private fun answer(offer: JSONObject) {
        negotiationId = offer.optString("negotiationId").ifEmpty { null }
        val connection = pc ?: factory.createPeerConnection(RTCConfiguration(), observer).also { pc = it }
        await<Unit> { connection.setRemoteDescription(RTCSessionDescription(RTCSdpType.OFFER, offer.getString("sdp")), setObserver(it)) }
        val answer = await<RTCSessionDescription> { connection.createAnswer(RTCAnswerOptions(), createObserver(it)) }
        await<Unit> { connection.setLocalDescription(answer, setObserver(it)) }
        peer.send(JSONObject().put("type", "answer").put("sdp", answer.sdp).put("negotiationId", negotiationId))
        answered.incrementAndGet()
    }

    private val observer = object : PeerConnectionObserver {
        override fun onIceCandidate(candidate: RTCIceCandidate) {
            peer.send(
                JSONObject().put("type", "candidate").put("candidate", candidate.sdp).put("sdpMid", candidate.sdpMid)
                    .put("sdpMLineIndex", candidate.sdpMLineIndex).put("negotiationId", negotiationId),
            )
        }

        override fun onDataChannel(channel: RTCDataChannel) {
            val label = channel.label
            channels[label] = channel
            channel.registerObserver(object : RTCDataChannelObserver {
                override fun onBufferedAmountChange(previousAmount: Long) {}
                override fun onStateChange() {}
                override fun onMessage(buffer: RTCDataChannelBuffer) {
                    val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
                    when (label) {
                        DataChannels.CONTROL -> controlMessages.add(JSONObject(String(bytes, Charsets.UTF_8)))
                        DataChannels.AUDIO -> MiritixProtocol.parseAudioPacket(bytes)?.let(audioPackets::add)
                        in DataChannels.VIDEO -> MiritixProtocol.parseVideoChunk(bytes)?.let(::addChunk)
                    }
                }
            })
        }
    }

    @Synchronized
    private fun addChunk(chunk: MiritixProtocol.VideoChunk) {
        val key = chunk.slotIndex to chunk.frameSeq
        val parts = partialFrames.getOrPut(key) { arrayOfNulls(chunk.chunkCount) }
        parts[chunk.chunkIdx] = chunk.payload
        if (parts.any { it == null }) return
        partialFrames.remove(key)
        val h264 = parts.fold(ByteArray(0)) { all, part -> all + part!! }
        videoFrames.add(VideoFrame(chunk.slotIndex, chunk.frameSeq, chunk.ptsUs, chunk.flags, h264))
    }

    private fun <T> await(start: (CompletableFuture<T>) -> Unit): T =
        CompletableFuture<T>().also(start).get(10, TimeUnit.SECONDS)

    private fun setObserver(done: CompletableFuture<Unit>) = object : SetSessionDescriptionObserver {
        override fun onSuccess() { done.complete(Unit) }
        override fun onFailure(error: String?) { done.completeExceptionally(IllegalStateException(error)) }
    }

    private fun createObserver(done: CompletableFuture<RTCSessionDescription>) = object : CreateSessionDescriptionObserver {
        override fun onSuccess(description: RTCSessionDescription) { done.complete(description) }
        override fun onFailure(error: String?) { done.completeExceptionally(IllegalStateException(error)) }
    }
}
