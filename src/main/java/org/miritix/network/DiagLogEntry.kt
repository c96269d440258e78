/*
 * Renders one diagnostic record in two forms, a human-readable log line and a JSON object, and
 * both forms follow the same omission rules for the repeat fields and the data map.
 */
package org.miritix.network

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * 单条诊断日志条目。
 *
 * @property ts 记录时间戳
 * @property level 级别：info / warn / error
 * @property tag 来源模块
 * @property msg 描述
 * @property data 可选的结构化上下文（key → 值），为 null 或空时整段省略
 * @property firstTs 首次出现时间，缺省为 [ts]；仅 count>1 时输出
 * @property count 连续相同条目的复读计数。1 = 仅出现一次；>1 时输出复读标记
 */
data class DiagLogEntry(
    val ts: Long,
    val level: String,
    val tag: String,
    val msg: String,
    val data: Map<String, Any>? = null,
    val firstTs: Long = ts,
    val count: Int = 1,
) {
    /** 人读格式：`HH:mm:ss.SSS E/Tag: msg {data}`；复读时追加 `×N (首次 MM-dd HH:mm:ss)` 标记。 */
    fun formatShort(): String {
        // A new formatter is built on each call, using the JVM default time zone, because
        // SimpleDateFormat is not thread-safe.
        val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date(ts))
        // Any level other than error or warn, including unknown strings, prints as I.
        val lv = when (level) {
            "error" -> "E"
            "warn" -> "W"
            else -> "I"
        }
        val dataStr = if (data.isNullOrEmpty()) "" else " ${JSONObject(data)}"
        val dupStr = if (count > 1) {
            val first = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(Date(firstTs))
            " ×$count (首次 $first)"
        } else {
            ""
        }
        // The repeat marker comes before the data, so count 3 with data {a=1} gives `msg ×3 (首次 …)
        // {"a":1}`.
        return "$time $lv/$tag: $msg$dupStr$dataStr"
    }

    /** 序列化为 JSON 对象。 */
    fun toJson(): JSONObject {
        val o = JSONObject()
        o.put("ts", ts)
        // 只有复读过（count>1）才写 firstTs/count
        if (count > 1) {
            o.put("firstTs", firstTs)
            o.put("count", count)
        }
        o.put("level", level)
        o.put("tag", tag)
        o.put("msg", msg)
        if (!data.isNullOrEmpty()) o.put("data", JSONObject(data))
        return o
    }
}
