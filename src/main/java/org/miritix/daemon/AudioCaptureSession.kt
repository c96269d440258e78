package org.miritix.daemon

class AudioCaptureSession(private val onFrame: (ByteArray, Long, Int) -> Unit) {
    private val todo = "Daemon: HiddenApi, VirtualDisplaySession and AudioCaptureSession for DisplayHostDaemon"
    fun start(): Unit = TODO(todo)
    fun stop(): Unit = TODO(todo)
    fun snapshotStats(): AudioCaptureStats = TODO(todo)
}
