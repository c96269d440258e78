/*
 * Renders a diagnostics panel from the cast service state, the hotspot Wi-Fi snapshot and an
 * optional activation snapshot. The panel is a column of key/value rows, an optional VPN notice
 * and two pill buttons. Every label is derived from those inputs on each recomposition; the only
 * remembered value is the Wi-Fi settings click handler. The refresh button only calls
 * onRefreshWifi, so re-reading Wi-Fi state and passing new snapshots back in is up to the caller.
 */
package org.miritix.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.miritix.network.HotspotWifiSnapshot
import org.miritix.privilege.ActivationSnapshot
import org.miritix.service.CastServiceState

/**
 * 诊断内容 —— 一行一个诊断键值对（信令 / WebRTC 路径 / 模拟点击 / 小米系 USB 调试（安全设置）/
 * 热点地址 / RTT / 网卡接口）+ "Wi-Fi 设置" / "刷新 Wi-Fi 依赖" 两个 CircleShape 按钮。
 * 开启 VPN 时会在按钮上方渲染一条 VPN 提示。
 */
@Composable
internal fun DiagnosticsContent(
    serviceState: CastServiceState,
    wifi: HotspotWifiSnapshot,
    activation: ActivationSnapshot?,
    linksSummaryText: String,
    semantic: MiritixPhoneSemanticColors,
    context: Context,
    onRefreshWifi: () -> Unit
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Only the three LAN path values get fixed labels; any other transportPath, including
        // null, falls back to showing the raw webrtcState string.
        val transportLabel = when (serviceState.transportPath) {
            "lan-udp" -> "Zero-TURN Host LAN UDP"
            "lan-tcp" -> "LAN TCP 直连"
            "lan-prflx" -> "LAN Prflx 直连"
            else -> serviceState.webrtcState
        }
        val wifiSummary = if (wifi.wifiConnected) {
            val bandLabel = when (wifi.wifiBand) {
                "5g" -> "5 GHz"
                "6g" -> "6 GHz"
                "2.4g" -> "2.4 GHz"
                else -> wifi.wifiBand
            }
            "$bandLabel · ${wifi.wifiIp ?: "-"}/${wifi.prefixLength}"
        } else {
            "未连接"
        }
        DiagnosticKvRow("信令连接", serviceState.signalingStatus)
        // 显示当前实际协商出来的 WebRTC 传输路径
        DiagnosticKvRow("WebRTC 路径", transportLabel)
        // 只有在投屏中且 WebRTC 已连接时，才展示最近一次按下是否被受理
        val touchAccepted = if (!serviceState.casting || serviceState.webrtcState != "CONNECTED") {
            null
        } else {
            serviceState.liveMetrics.touchAccepted
        }
        val clickLabel = when (touchAccepted) {
            true -> "最近按下已受理"
            false -> "最近按下未受理，请核对开发者选项"
            null -> "待在投屏窗口中点击验证"
        }
        DiagnosticKvRow("模拟点击", clickLabel)
        // 只在小米系品牌（xiaomi / redmi / poco）上展示 "USB 调试（安全设置）" 状态
        val isXiaomiBrand = listOf("xiaomi", "redmi", "poco")
            .any { it == activation?.brand?.lowercase() }
        if (isXiaomiBrand) {
            // A null value means the state is unknown, so the row points the user to developer
            // options instead of claiming on or off.
            val miuiStateLabel = when (activation?.miuiInputAllowed) {
                true -> "已开启"
                false -> "未开启"
                null -> "请在开发者选项核对"
            }
            DiagnosticKvRow("USB 调试（安全设置）", miuiStateLabel)
        }
        DiagnosticKvRow("热点地址", wifiSummary)
        val rttMs = serviceState.liveMetrics.rttMs
        // A null RTT renders "--"; a value of 42 renders "42 ms".
        val rttLabel = rttMs?.toString()?.let { "$it ms" } ?: "--"
        DiagnosticKvRow("实时 RTT", rttLabel)
        // A missing interface name shows "-" ahead of the caller-supplied link summary.
        DiagnosticKvRow("网卡接口", "${wifi.interfaceName ?: "-"} · $linksSummaryText")

        // VPN 已开启：禁止绕过时以 danger 色警告，已允许绕过时以主色给出提示
        if (wifi.vpnActive) {
            // vpnBlocksWifiBind chooses both this message and the colour below, so the two checks
            // must stay in step.
            val vpnText = if (wifi.vpnBlocksWifiBind) {
                "检测到 VPN 已开启且禁止绕过：请在 VPN（如 Clash）中开启「允许应用绕过 VPN」或将 miritix 加入绕过名单"
            } else {
                "检测到 VPN 已开启（已允许绕过物理 Wi-Fi）"
            }
            val vpnColor = if (wifi.vpnBlocksWifiBind) {
                semantic.dangerText
            } else {
                MaterialTheme.colorScheme.primary
            }
            Text(vpnText, color = vpnColor, fontSize = 12.sp)
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Keyed on context, so the lambda is rebuilt only when the context changes.
            // runCatching swallows any exception from startActivity, such as when no activity
            // handles the intent, so the tap does nothing instead of crashing.
            val wifiSettingsClick: () -> Unit = remember(context) {
                { runCatching { context.startActivity(Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)) } }
            }
            // Clipping before clickable keeps the press ripple inside the circular pill outline.
            Surface(
                modifier = Modifier.clip(CircleShape).clickable(onClick = wifiSettingsClick),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.surface
            ) {
                Text(
                    "Wi-Fi 设置",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 12.sp
                )
            }
            Surface(
                modifier = Modifier.clip(CircleShape).clickable(onClick = onRefreshWifi),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.surface
            ) {
                Text(
                    "刷新 Wi-Fi 依赖",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 12.sp
                )
            }
        }
    }
}
