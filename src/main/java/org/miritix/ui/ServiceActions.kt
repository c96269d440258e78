/*
 * The intent actions the phone UI sends to MiritixSessionService. The service matches these exact
 * strings, as it does "org.miritix.ACTION_TOGGLE_AUDIO_ROUTE" from AudioRouteTileService.
 */
package org.miritix.ui

import android.content.Context
import android.content.Intent
import org.miritix.network.DiagnosticLogStore
import org.miritix.service.MiritixSessionService

/** 开始投屏：由服务按 CastStartRequestPolicy 决定重连、等待车机上线或向车机发起请求。 */
internal const val ACTION_START_CAST = "org.miritix.ACTION_START_CAST"
/** 停止投屏，也用于取消等待车机确认的投屏请求。 */
internal const val ACTION_STOP_CAST = "org.miritix.ACTION_STOP_CAST"
/** 切换声音输出，附带 [EXTRA_AUDIO_TO_CAR]。 */
internal const val ACTION_SET_AUDIO_ROUTE = "org.miritix.ACTION_SET_AUDIO_ROUTE"
/** true = 车机网页出声；false = 手机 / 蓝牙。 */
internal const val EXTRA_AUDIO_TO_CAR = "audioToCar"
internal const val ACTION_APP_FOREGROUND = "org.miritix.ACTION_APP_FOREGROUND"
internal const val ACTION_APP_BACKGROUND = "org.miritix.ACTION_APP_BACKGROUND"
/** 配对、解除配对或服务器设置变化后发送，服务据此重新加入或离开房间。 */
internal const val ACTION_PAIRING_CHANGED = "org.miritix.ACTION_PAIRING_CHANGED"

/**
 * startService can be refused (for example from the background); the refusal is logged and the
 * UI goes on.
 */
internal fun sendServiceAction(context: Context, action: String, extras: Intent.() -> Unit = {}) {
    runCatching {
        context.startService(Intent(context, MiritixSessionService::class.java).setAction(action).apply(extras))
    }.onFailure {
        DiagnosticLogStore.warn("UI", "service action refused", mapOf("action" to action, "error" to it.message))
    }
}
