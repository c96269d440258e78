/*
 * The home screen: the brand, the paired car or a card that opens the QR scanner, the hotspot
 * Wi-Fi row, the activation summary, start/stop cast (or the pending request), the audio route
 * while casting, the notification-access prompt, the status tip and links to the other screens.
 * Cast commands go to MiritixSessionService as intent actions; what the screen shows comes from
 * its state.
 */
package org.miritix.ui

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.miritix.BuildConfig
import org.miritix.service.CastServiceState
import org.miritix.service.CastStartRequestPolicy
import org.miritix.service.MiritixSessionService.Companion.ACTION_SET_AUDIO_ROUTE
import org.miritix.service.MiritixSessionService.Companion.ACTION_START_CAST
import org.miritix.service.MiritixSessionService.Companion.ACTION_STOP_CAST
import org.miritix.service.MiritixSessionService.Companion.EXTRA_AUDIO_TO_CAR
import org.miritix.signaling.PairedCarInfo

@Composable
internal fun HomeScreen(s: CockpitState, serviceState: CastServiceState, scope: CoroutineScope) {
    val activity = s.activity
    val colors = LocalMiritixPhoneColors.current
    // PortraitCaptureActivity returns SCAN_RESULT with RESULT_OK; going back returns nothing.
    val scanLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val raw = result.data?.getStringExtra("SCAN_RESULT")
        if (result.resultCode == Activity.RESULT_OK && raw != null) {
            scope.launch {
                handleQrPayload(raw, s.serverUrl, s.statusTip, s.pairingStore, s.passcode, s.persistedPairing, activity)
            }
        }
    }
    val openScanner = { scanLauncher.launch(Intent(activity, PortraitCaptureActivity::class.java)) }

    CockpitPage(title = null, onBack = null) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PhoneBrandIcon(iconSize = 36.dp)
            Text("miritix", modifier = Modifier.weight(1f), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            PhoneIconSettings(
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable { s.route.value = NavRoute.Settings }
                    .semantics { contentDescription = "设置" }
                    .padding(8.dp),
            )
        }

        val pairing = s.persistedPairing.value
        if (pairing != null) {
            PairedCarCard(pairing, serviceState, colors)
        } else {
            SectionCard(onClick = openScanner) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Box(
                        modifier = Modifier
                            .size(52.dp)
                            .background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(14.dp)),
                        contentAlignment = Alignment.Center,
                    ) { PhoneIconQr() }
                    Column {
                        Text("扫码配对车机", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                        Text(
                            "尚未配对：在车机浏览器打开配对页，扫描屏幕上的二维码",
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }

        val wifi = s.localWifi.value
        SectionCard(onClick = if (wifi.wifiConnected) null else {
            { runCatching { activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)) } }
        }) {
            WifiStatusRow(wifi, colors)
        }

        val activation = s.activation.value
        SectionCard(onClick = { s.route.value = NavRoute.ActivationGuide }) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (activation.activeStatus >= 3 && !activation.daemonNeedsRestart) {
                    PhoneIconCheck(color = colors.successText)
                } else {
                    PhoneIconBolt(color = colors.dangerText)
                }
                Text(
                    "激活状态：${activationStatusLabel(activation)}",
                    modifier = Modifier.weight(1f),
                    fontSize = 12.sp,
                )
                PhoneIconChevronRight()
            }
        }

        CastControls(s, serviceState, pairing)

        if (serviceState.casting) {
            Text("声音输出", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            AudioRouteRow(serviceState) { toCar ->
                sendServiceAction(activity, ACTION_SET_AUDIO_ROUTE) { putExtra(EXTRA_AUDIO_TO_CAR, toCar) }
            }
        }

        if (!s.notifGranted.value) {
            SectionCard(onClick = {
                runCatching { activity.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }
            }, color = colors.warnContainer) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    PhoneIconRefresh()
                    Text(
                        "开启通知使用权，车机上即可查看手机通知 ›",
                        color = colors.onWarnContainer,
                        fontSize = 12.sp,
                    )
                }
            }
        }

        if (s.statusTip.value.isNotBlank()) {
            Text(s.statusTip.value, fontSize = 13.sp, color = MaterialTheme.colorScheme.primary)
        }
        serviceState.lastError?.takeIf { it.isNotBlank() }?.let {
            Text(it, fontSize = 13.sp, color = colors.dangerText)
        }

        SectionCard {
            LinkRow("激活引导", activationStatusLabel(activation)) { s.route.value = NavRoute.ActivationGuide }
            LinkRow("诊断") { s.route.value = NavRoute.Diagnostics }
            LinkRow("版本", BuildConfig.VERSION_NAME) { s.route.value = NavRoute.Version }
            LinkRow("设置") { s.route.value = NavRoute.Settings }
        }
    }
}

@Composable
private fun PairedCarCard(pairing: PairedCarInfo, serviceState: CastServiceState, colors: MiritixPhoneSemanticColors) {
    SectionCard {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            PhoneIconCar(iconSize = 30.dp)
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    pairing.browserLabel,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "房间 ${pairing.roomId} · 信令${serviceState.signalingStatus}",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            val online = serviceState.webOnline
            Row(
                modifier = Modifier
                    .background(if (online) colors.onlineBg else colors.offlineBg, CircleShape)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Box(
                    Modifier
                        .size(7.dp)
                        .background(if (online) colors.onlineDot else colors.offlineDot, CircleShape),
                )
                Text(
                    if (online) "车机在线" else "车机离线",
                    fontSize = 12.sp,
                    color = if (online) colors.onlineText else colors.offlineText,
                )
            }
        }
    }
}

@Composable
private fun CastControls(s: CockpitState, serviceState: CastServiceState, pairing: PairedCarInfo?) {
    val activity = s.activity
    val colors = LocalMiritixPhoneColors.current
    val stop = { sendServiceAction(activity, ACTION_STOP_CAST) }
    when {
        serviceState.casting -> Button(
            onClick = stop,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = colors.dangerAction, contentColor = colors.dangerActionText),
        ) { StartButtonLabel(if (serviceState.castPaused) "停止投屏（已暂停）" else "停止投屏") }
        CastStartRequestPolicy.shouldShowPendingCastRequest(serviceState) -> Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "已向「${serviceState.browserLabel.ifBlank { "车机浏览器" }}」发出投屏请求，请在车机上确认",
                fontSize = 13.sp,
            )
            OutlinedButton(onClick = stop, modifier = Modifier.fillMaxWidth()) { StartButtonLabel("取消请求") }
        }
        // 车机已接受、WebRTC 仍在连接（或一直连不上）：可以停止这次尝试，之后再重新开始
        serviceState.webrtcState != "IDLE" -> OutlinedButton(onClick = stop, modifier = Modifier.fillMaxWidth()) {
            StartButtonLabel("停止投屏")
        }
        else -> Button(
            onClick = { sendServiceAction(activity, ACTION_START_CAST) },
            modifier = Modifier.fillMaxWidth(),
            enabled = pairing != null,
        ) { StartButtonLabel(if (pairing == null) "配对后即可投屏" else "开始投屏") }
    }
}
