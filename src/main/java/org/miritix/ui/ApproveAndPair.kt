/*
 * Exchanges a scanned pairing code for a room at the QR's signaling server, off the main thread.
 * On success the pairing and that server are saved with PairingStore, shown, and the session
 * service is told to join the room; every failure ends as a status tip.
 */
package org.miritix.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.miritix.network.DiagnosticLogStore
import org.miritix.service.MiritixSessionService.Companion.ACTION_PAIRING_CHANGED
import org.miritix.signaling.EdgeSignalingClient
import org.miritix.signaling.PairedCarInfo
import org.miritix.signaling.PairingStore

internal suspend fun approveAndPair(
    pairingStore: PairingStore,
    serverUrl: MutableState<String>,
    passcode: MutableState<String>,
    statusTip: MutableState<String>,
    persistedPairing: MutableState<PairedCarInfo?>,
    context: Context,
    server: String,
    code: String,
    roomId: String,
) {
    if (code.isBlank()) {
        statusTip.value = "二维码中没有配对码，请在车机刷新二维码后重新扫码"
        return
    }
    statusTip.value = "正在配对…"
    val base = server.trim().trimEnd('/')
    val client = EdgeSignalingClient(NoopSignalingListener)
    // A bad address (no scheme, unknown host) or an unreachable server throws; the result is null
    // when the server refuses the code or the passcode.
    val outcome = withContext(Dispatchers.IO) {
        try {
            runCatching { client.approvePairingCode(base, code, passcode.value, pairingStore.getOrCreatePhoneId()) }
        } finally {
            client.shutdown()
        }
    }
    val approved = outcome.getOrElse {
        DiagnosticLogStore.warn("PAIR", "approve failed", mapOf("server" to base, "error" to it.message))
        statusTip.value = "无法连接配对服务器 $base：${it.message ?: it.javaClass.simpleName}"
        return
    }
    if (approved == null) {
        statusTip.value = "配对码无效或已过期（或访问口令不正确），请在车机刷新二维码后重新扫码"
        return
    }
    // 二维码自带 roomId 时，服务器批准的房间必须与之一致
    if (roomId.isNotBlank() && roomId.trim() != approved.roomId) {
        statusTip.value = "配对房间与二维码不一致，请重新扫码"
        return
    }
    val saved = pairingStore.savePairing(
        roomId = approved.roomId,
        pairEpoch = approved.pairEpoch,
        browserId = approved.browserId,
        browserLabel = approved.browserLabel,
        serverUrl = base,
        passcode = passcode.value,
    )
    serverUrl.value = saved.serverUrl
    persistedPairing.value = saved
    statusTip.value = "已与「${saved.browserLabel}」配对"
    DiagnosticLogStore.info("PAIR", "paired", mapOf("roomId" to saved.roomId, "epoch" to saved.pairEpoch))
    sendServiceAction(context, ACTION_PAIRING_CHANGED)
}
