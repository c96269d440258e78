/*
 * Building blocks the phone screens share: a scrolling page with an optional back header, a
 * rounded section card, a link row with a chevron, and the activation labels that Home and the
 * activation guide both show.
 */
package org.miritix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.miritix.privilege.ActivationMethod
import org.miritix.privilege.ActivationSnapshot

/**
 * 页面骨架：[onBack] 不为 null 时顶部显示返回按钮与标题。
 */
@Composable
internal fun CockpitPage(
    title: String?,
    onBack: (() -> Unit)?,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (onBack != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                PhoneIconBack(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = onBack)
                        .semantics { contentDescription = "返回" }
                        .padding(8.dp),
                    iconSize = 18.dp,
                )
                Text(
                    text = title.orEmpty(),
                    modifier = Modifier.padding(start = 4.dp),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onBackground,
                )
            }
        }
        content()
    }
}

@Composable
internal fun SectionCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    color: Color = MaterialTheme.colorScheme.surfaceContainer,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = shape,
        color = color,
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
        Column(modifier = Modifier.padding(4.dp), content = content)
    }
}

/** 一行跳转入口：左侧标题，右侧可选说明与箭头。 */
@Composable
internal fun LinkRow(label: String, value: String = "", onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(label, modifier = Modifier.weight(1f), fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface)
        if (value.isNotEmpty()) {
            Text(value, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        PhoneIconChevronRight()
    }
}

/** activeStatus：3 已激活，2 ADB 已开启待激活，1 开发者选项已开，0 未开启开发者选项。 */
internal fun activationStatusLabel(a: ActivationSnapshot): String = when {
    a.activeStatus >= 3 && a.daemonNeedsRestart -> "已激活（应用已更新，需重新激活）"
    a.activeStatus >= 3 -> "已激活"
    a.activeStatus == 2 -> "待激活（调试已开启）"
    a.activeStatus == 1 -> "待激活（请打开无线调试）"
    else -> "未开启开发者选项"
}

internal fun activationMethodLabel(method: ActivationMethod): String = when (method) {
    ActivationMethod.WIRELESS_ADB -> "本机无线调试"
    ActivationMethod.ADB_TCPIP -> "ADB 5555 端口"
    ActivationMethod.NONE -> "未激活"
}
