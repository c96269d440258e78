/*
 * The diagnostics screen: DiagnosticsContent built from the live service state and the screen's
 * Wi-Fi and activation snapshots, then the newest DiagnosticLogStore entries (repeats already
 * folded by the store), newest first.
 */
package org.miritix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.miritix.network.DiagnosticLogStore
import org.miritix.service.CastServiceState

/** 诊断页展示的最近日志条数。 */
private const val RECENT_LOG_LIMIT = 60

@Composable
internal fun DiagnosticsScreen(s: CockpitState, serviceState: CastServiceState, scope: CoroutineScope, onBack: () -> Unit) {
    val colors = LocalMiritixPhoneColors.current
    val wifi = s.localWifi.value
    val entries by DiagnosticLogStore.entries.collectAsState()
    val recent = remember(entries) { DiagnosticLogStore.recent(RECENT_LOG_LIMIT) }
    CockpitPage(title = "诊断", onBack = onBack) {
        SectionCard {
            DiagnosticsContent(
                serviceState = serviceState,
                wifi = wifi,
                activation = s.activation.value,
                linksSummaryText = wifi.links.joinToString(", ") { "${it.address.hostAddress}/${it.prefix}" }
                    .ifEmpty { "无地址" },
                semantic = colors,
                context = s.activity,
                onRefreshWifi = { scope.launch { s.localWifi.value = wifiSnapshot(s.networkGuard) } },
            )
        }
        Text("最近日志", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        SectionCard {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (recent.isEmpty()) Text("暂无日志", fontSize = 12.sp)
                recent.forEach { entry ->
                    Text(
                        entry.formatShort(),
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                        color = when (entry.level) {
                            "error" -> colors.dangerText
                            "warn" -> colors.onWarnContainer
                            else -> MaterialTheme.colorScheme.onSurface
                        },
                    )
                }
            }
        }
    }
}
