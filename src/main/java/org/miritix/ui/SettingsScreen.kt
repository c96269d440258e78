/*
 * The settings screen: the signaling server URL and passcode, how long a cast survives in the
 * background, automatic update checks, and unpairing the car. Unpairing tells the server on a
 * best-effort basis and always drops the local pairing.
 */
package org.miritix.ui

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.miritix.BuildConfig
import org.miritix.service.MiritixSessionService.Companion.ACTION_PAIRING_CHANGED
import org.miritix.signaling.EdgeSignalingClient
import org.miritix.signaling.PairedCarInfo
import org.miritix.signaling.PairingStore

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SettingsScreen(s: CockpitState, scope: CoroutineScope, onBack: () -> Unit) {
    val colors = LocalMiritixPhoneColors.current
    val serverDraft = remember { mutableStateOf(s.serverUrl.value) }
    val passcodeDraft = remember { mutableStateOf(s.passcode.value) }
    val backgroundMinutes = remember { mutableIntStateOf(s.pairingStore.getBackgroundMinutes()) }
    val autoCheck by s.updateManager.autoCheckEnabled.collectAsState()
    val tip = remember { mutableStateOf("") }

    CockpitPage(title = "设置", onBack = onBack) {
        SectionCard {
            CardColumn {
                Text("信令服务器", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                SettingsField("服务器地址", serverDraft)
                SettingsField("访问口令（可留空）", passcodeDraft)
                Button(onClick = {
                    s.pairingStore.saveServerConfig(serverDraft.value, passcodeDraft.value)
                    s.serverUrl.value = s.pairingStore.getServerUrl(BuildConfig.DEFAULT_SERVER_URL)
                    s.passcode.value = s.pairingStore.getPasscode()
                    serverDraft.value = s.serverUrl.value
                    // 配对信息读取同一服务器设置，服务需按新地址重新加入房间
                    s.persistedPairing.value = s.pairingStore.loadPairing()
                    if (s.persistedPairing.value != null) sendServiceAction(s.activity, ACTION_PAIRING_CHANGED)
                    tip.value = "服务器设置已保存"
                }) { Text("保存") }
            }
        }

        SectionCard {
            CardColumn {
                Text("切到后台后保持投屏", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    PairingStore.timeoutOptions.forEach { minutes ->
                        FilterChip(
                            selected = backgroundMinutes.intValue == minutes,
                            onClick = {
                                s.pairingStore.setBackgroundMinutes(minutes)
                                backgroundMinutes.intValue = minutes
                            },
                            label = { Text(if (minutes == 0) "立即待机" else "$minutes 分钟", fontSize = 12.sp) },
                        )
                    }
                }
            }
        }

        SectionCard {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("自动检查更新", modifier = Modifier.weight(1f), fontSize = 14.sp)
                Switch(checked = autoCheck, onCheckedChange = { s.updateManager.setAutoCheckEnabled(it) })
            }
        }

        val pairing = s.persistedPairing.value
        if (pairing != null) {
            SectionCard {
                CardColumn {
                    Text("已配对：${pairing.browserLabel}（房间 ${pairing.roomId}）", fontSize = 13.sp)
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                tip.value = unpairCar(s.pairingStore, s.persistedPairing, s.serverUrl.value, s.activity)
                            }
                        },
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.dangerText),
                    ) { Text("解除配对") }
                }
            }
        }
        if (tip.value.isNotBlank()) {
            Text(tip.value, fontSize = 13.sp, color = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * A labelled single-line field. It is drawn with BasicTextField: Material3's text fields read
 * library string resources.
 */
@Composable
private fun SettingsField(label: String, value: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        BasicTextField(
            value = value.value,
            onValueChange = { value.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            singleLine = true,
            textStyle = TextStyle(fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        )
    }
}

@Composable
private fun CardColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

/**
 * Drops the saved pairing and tells the service to leave the room; the server hears of it when
 * it can be reached. Returns the tip to show.
 */
internal suspend fun unpairCar(
    pairingStore: PairingStore,
    persistedPairing: MutableState<PairedCarInfo?>,
    serverUrl: String,
    context: Context,
): String {
    val pairing = persistedPairing.value ?: return ""
    val notified = withContext(Dispatchers.IO) {
        val client = EdgeSignalingClient(NoopSignalingListener)
        try {
            client.unpairRoom(pairing.serverUrl.ifBlank { serverUrl }, pairing.roomId, pairing.pairEpoch, pairing.passcode)
        } finally {
            client.shutdown()
        }
    }
    pairingStore.clearPairing()
    persistedPairing.value = null
    sendServiceAction(context, ACTION_PAIRING_CHANGED)
    return if (notified) "已解除配对" else "已解除本机配对（未能通知服务器）"
}
