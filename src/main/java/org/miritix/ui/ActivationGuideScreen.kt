/*
 * The activation guide: the current ActivationSnapshot, the steps for wireless debugging and the
 * button that activates the daemon over wireless ADB. While an activation runs the button is
 * disabled; its outcome shows in the wireless tip.
 */
package org.miritix.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ActivationGuideScreen(s: CockpitState, scope: CoroutineScope, onBack: () -> Unit) {
    val a = s.activation.value
    val colors = LocalMiritixPhoneColors.current
    CockpitPage(title = "激活引导", onBack = onBack) {
        SectionCard {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                DiagnosticKvRow("激活状态", activationStatusLabel(a))
                DiagnosticKvRow("激活方式", activationMethodLabel(a.method))
                DiagnosticKvRow("无线调试配对", if (a.wirelessPaired) "已配对" else "未配对")
                DiagnosticKvRow("设备", "${a.brand} ${a.model}".trim())
                DiagnosticKvRow("应用版本", "${a.appVersionName} (${a.appVersionCode})")
            }
        }
        SectionCard {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("激活步骤", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text("1. 设置 → 关于手机，连续点按版本号打开开发者选项", fontSize = 13.sp)
                Text("2. 连接 Wi-Fi，在开发者选项中打开「无线调试」", fontSize = 13.sp)
                Text("3. 首次使用时用 6 位配对码完成一次配对", fontSize = 13.sp)
                Text("4. 点击下方按钮激活，重启手机前无需再次激活", fontSize = 13.sp)
            }
        }
        Button(
            onClick = {
                s.wirelessBusy.value = true
                s.wirelessTip.value = ""
                scope.launch {
                    runCatching {
                        wirelessAdbActivation(
                            s.privilege, s.wirelessBusy, s.wirelessTip, scope, s.activity, s.pairingStore,
                            s.networkGuard, s.activation, s.localWifi, s.notifGranted, s.persistedPairing,
                        )
                    }.onFailure {
                        if (it is kotlinx.coroutines.CancellationException) throw it
                        s.wirelessBusy.value = false
                        s.wirelessTip.value = "激活失败：${it.message ?: it.javaClass.simpleName}"
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !s.wirelessBusy.value,
        ) { StartButtonLabel(if (s.wirelessBusy.value) "正在激活…" else "通过无线调试激活") }
        OutlinedButton(
            onClick = {
                runCatching { s.activity.startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)) }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { StartButtonLabel("打开开发者选项") }
        val tip = s.wirelessTip.value
        if (tip.isNotBlank()) {
            Text(
                tip,
                fontSize = 13.sp,
                color = if (tip.startsWith("✓")) colors.successText else colors.dangerText,
            )
        }
        if (a.activeStatus >= 3 && !a.daemonNeedsRestart) {
            Text("已可投屏", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
