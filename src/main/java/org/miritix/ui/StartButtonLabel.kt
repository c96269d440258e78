/*
 * Draws the given start caption as semibold 14 sp text; the RowScope receiver means it can only be
 * called inside a row, such as button content.
 */
package org.miritix.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.StartButtonLabel(
    startLabel: String,
) {
    Text(
        text = startLabel,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
