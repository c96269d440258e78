/*
 * Stand-in for the edge server's release store (part of EdgeServer): one APK file with its
 * versionCode/versionName, given by the caller. It answers /api/app/latest with the fields
 * AppUpdateManager.parseLatestRelease reads, and serves the APK with ranges (206 + Content-Range),
 * If-Range against the SHA-256 entity tag, and the X-APK-SHA256 header.
 */
package org.miritix.stubs.edge

import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject

class EdgeRelease(
    apk: File,
    val versionCode: Int,
    val versionName: String,
    val minVersionCode: Int = 0,
    val releaseNotes: String = "",
) {
    val fileName: String = apk.name
    private val bytes = apk.readBytes()
    private val updatedAt = Instant.ofEpochMilli(apk.lastModified()).toString()
    val sha256: String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun toJson(): JSONObject = JSONObject().put("available", true).put("versionName", versionName)
        .put("versionCode", versionCode).put("minVersionCode", minVersionCode).put("fileName", fileName)
        .put("size", bytes.size.toLong()).put("sha256", sha256).put("releaseNotes", releaseNotes)
        .put("updatedAt", updatedAt).put("downloadUrl", "/download/" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20"))

    /** Whole file (200), or the asked range (206) while If-Range, if sent, names this file's tag. */
    fun serve(range: String?, ifRange: String?): MockResponse {
        val size = bytes.size.toLong()
        val tag = "\"$sha256\""
        val response = MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
            .setHeader("Accept-Ranges", "bytes").setHeader("ETag", tag).setHeader("X-APK-SHA256", sha256)
        val match = range?.let { RANGE_RE.matchEntire(it.trim()) }
        if (match == null || (ifRange != null && ifRange.trim() != tag)) {
            return response.setResponseCode(200).setBody(Buffer().write(bytes))
        }
        val start = match.groupValues[1].toLong()
        val end = (match.groupValues[2].toLongOrNull() ?: (size - 1)).coerceAtMost(size - 1)
        if (start >= size || end < start) {
            return response.setResponseCode(416).setHeader("Content-Range", "bytes */$size")
        }
        return response.setStatus("HTTP/1.1 206 Partial Content").setHeader("Content-Range", "bytes $start-$end/$size")
            .setBody(Buffer().write(bytes, start.toInt(), (end - start + 1).toInt()))
    }

    private companion object {
        val RANGE_RE = Regex("^bytes=(\\d+)-(\\d*)$", RegexOption.IGNORE_CASE)
    }
}
