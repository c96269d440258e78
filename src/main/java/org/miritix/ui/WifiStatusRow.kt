/*
 * Shows one status line for the hotspot Wi-Fi link, reading connection state, band and signal
 * strength from a HotspotWifiSnapshot. The left side pairs an icon with a band label. The right
 * side grades the signal, or shows a connect prompt when disconnected. Disconnection shows in
 * colour on both sides: the icon takes the danger colour and the right label the primary colour.
 */
package org.miritix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.miritix.network.HotspotWifiSnapshot

@Composable
internal fun WifiStatusRow(
    snapshot: HotspotWifiSnapshot,
    colors: MiritixPhoneSemanticColors,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the icon and label all the width the right-hand label leaves. A long
        // band label is then cut with an ellipsis instead of pushing the signal text off the row.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PhoneIconWifi(
                iconSize = 18.dp,
                color = if (snapshot.wifiConnected) {
                    MaterialTheme.colorScheme.onSurface
                } else {
                    colors.dangerText
                },
            )
            Text(
                text  = buildAnnotatedString {
                    if (snapshot.wifiConnected) {
                        append("热点网络：")
                        withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
                            // Only the band name is bold. Any band code other than "6g", "5g" or
                            // "2.4g" falls back to a generic connected label, and 2.4 GHz carries
                            // a hint recommending 5G.
                            append(
                                when (snapshot.wifiBand) {
                                    "6g" -> "6 GHz 热点直连"
                                    "5g" -> "5 GHz 热点直连"
                                    "2.4g" -> "2.4 GHz (建议 5G)"
                                    else -> "Wi-Fi 已连接"
                                },
                            )
                        }
                    } else {
                        append("热点网络：未连接车机热点")
                    }
                },
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
        val rssi = snapshot.wifiRssiDbm
        Text(
            text = when {
                !snapshot.wifiConnected -> "去连接 ›"
                rssi == null -> "已就绪"
                rssi >= -65 -> "信号极佳"
                rssi >= -78 -> "信号良好"
                else -> "信号较弱"
            },
            color = if (snapshot.wifiConnected) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                MaterialTheme.colorScheme.primary
            },
            fontSize = 12.sp,
        )
    }
}
