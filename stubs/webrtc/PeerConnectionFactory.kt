/*
 * Stand-in for org.webrtc.PeerConnectionFactory of the Android WebRTC AAR (io.github.webrtc-sdk),
 * whose natives load only on Android. It hands on to webrtc-java (dev.onvoid.webrtc), built with a
 * headless audio module: no sound hardware is needed, and the cast uses data channels only.
 * Only the members the app calls are here.
 */
package org.webrtc

import android.content.Context
import dev.onvoid.webrtc.PortAllocatorConfig
import dev.onvoid.webrtc.RTCBundlePolicy
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCIceTransportPolicy
import dev.onvoid.webrtc.RTCRtcpMuxPolicy
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule

class PeerConnectionFactory private constructor(private val factory: dev.onvoid.webrtc.PeerConnectionFactory) {

    /** What initialize is given; the context itself is not needed off Android. */
    class InitializationOptions private constructor() {
        class Builder internal constructor(@Suppress("UNUSED_PARAMETER") applicationContext: Context) {
            fun createInitializationOptions(): InitializationOptions = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(applicationContext: Context): Builder = Builder(applicationContext)
        }
    }

    /**
     * networkIgnoreMask has no equivalent in webrtc-java, which enumerates the adapters itself;
     * the app filters candidates by the hotspot link anyway.
     */
    class Options {
        @JvmField var networkIgnoreMask: Int = 0
    }

    class Builder internal constructor() {
        private var options = Options()

        fun setOptions(options: Options): Builder = apply { this.options = options }

        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory." }
            return PeerConnectionFactory(dev.onvoid.webrtc.PeerConnectionFactory(HeadlessAudioDeviceModule()))
        }
    }

    /**
     * Returns null when webrtc-java refuses the configuration, as the Android API does. No ICE
     * servers are handed on: the app passes none (host candidates only).
     */
    fun createPeerConnection(rtcConfig: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? {
        val config = RTCConfiguration().apply {
            bundlePolicy = when (rtcConfig.bundlePolicy) {
                PeerConnection.BundlePolicy.BALANCED -> RTCBundlePolicy.BALANCED
                PeerConnection.BundlePolicy.MAXBUNDLE -> RTCBundlePolicy.MAX_BUNDLE
            }
            rtcpMuxPolicy = RTCRtcpMuxPolicy.valueOf(rtcConfig.rtcpMuxPolicy.name)
            iceTransportPolicy = RTCIceTransportPolicy.valueOf(rtcConfig.iceTransportsType.name)
            portAllocatorConfig = PortAllocatorConfig()
                .setDisableTcp(rtcConfig.tcpCandidatePolicy == PeerConnection.TcpCandidatePolicy.DISABLED)
        }
        // sdpSemantics, continualGatheringPolicy and iceCandidatePoolSize have no equivalent:
        // webrtc-java always speaks Unified Plan and gathers with its own policy.
        return runCatching { factory.createPeerConnection(config, PeerConnection.observerFor(observer)) }
            .getOrNull()?.let(::PeerConnection)
    }

    companion object {
        @Volatile private var initialized = false

        /** webrtc-java loads its natives with its first class; this only records the call. */
        @JvmStatic
        fun initialize(options: InitializationOptions) {
            initialized = true
        }

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
