package org.miritix.network

/**
 * 上传结果。
 *
 * @property ok 是否成功
 * @property id 报告 id，可为 null
 * @property error 失败原因，可为 null
 */
data class DiagUploadResult(
    val ok: Boolean,
    val id: String? = null,
    val error: String? = null,
)
