/*
 * Offers a two-way choice of audio output: the car's web page, or the phone and Bluetooth. Both
 * options read the single audioToCar flag, so exactly one appears selected. A tap only reports
 * true or false through onSetAudioRoute, and the highlight moves once the caller passes in a new
 * CastServiceState.
 */
package org.miritix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.miritix.service.CastServiceState

@Composable
internal fun AudioRouteRow(
    serviceState: CastServiceState,
    onSetAudioRoute: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Equal weights give both options the same width.
        SegmentedAudioPillOption(
            label = "车机网页出声",
            selected = serviceState.audioToCar,
            onClick = { onSetAudioRoute(true) },
            modifier = Modifier.weight(1f),
        )
        SegmentedAudioPillOption(
            label = "手机 / 蓝牙",
            selected = !serviceState.audioToCar,
            onClick = { onSetAudioRoute(false) },
            modifier = Modifier.weight(1f),
        )
    }
}
