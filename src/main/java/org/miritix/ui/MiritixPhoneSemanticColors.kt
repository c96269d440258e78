package org.miritix.ui

import androidx.compose.ui.graphics.Color

/**
 * Phone-specific semantic colors.
 */
data class MiritixPhoneSemanticColors(
    val warnContainer: Color,
    val onWarnContainer: Color,
    val iconBadgeScrim: Color,
    val onlineBg: Color,
    val onlineText: Color,
    val onlineDot: Color,
    val offlineBg: Color,
    val offlineText: Color,
    val offlineDot: Color,
    val successText: Color,
    val successAction: Color,
    val dangerAction: Color,
    val dangerActionText: Color,
    val dangerText: Color,
    val outlineHairline: Color,
    val badgeDot: Color,
)
