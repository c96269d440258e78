/*
 * Parses a scanned QR JSON payload into a signaling server, a code and a room id and forwards them
 * to approveAndPair, rejecting the retired signaling host. Any thrown error, including malformed
 * JSON, ends as a status tip and is not rethrown; a cancelled caller's cancellation goes on.
 */
package org.miritix.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import org.miritix.signaling.PairedCarInfo
import org.miritix.signaling.PairingStore
import org.json.JSONObject

internal suspend fun handleQrPayload(
    raw: String,
    serverUrl: MutableState<String>,
    statusTip: MutableState<String>,
    pairingStore: PairingStore,
    passcode: MutableState<String>,
    persistedPairing: MutableState<PairedCarInfo?>,
    context: Context,
) {
    try {
        val obj = JSONObject(raw)
        // 二维码未带 server 字段时沿用当前信令地址
        val server = obj.optString("server", serverUrl.value)
        // A server string without a scheme parses to a null host. That host becomes empty and so
        // passes the host check.
        val qrHost = Uri.parse(server).host.orEmpty()
        // 旧信令域名的二维码不再接受，提示用户重新扫码
        if (qrHost == "old-signal.example") {
            statusTip.value = "请在车机打开 pair-portal.example 后重新扫码"
            return
        }
        // A missing code or roomId becomes an empty string and is still passed on.
        val code = obj.optString("code", "")
        val roomId = obj.optString("roomId", "")
        approveAndPair(pairingStore, serverUrl, passcode, statusTip, persistedPairing, context, server, code, roomId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        statusTip.value = "二维码解析失败: ${e.message}"
    }
}
