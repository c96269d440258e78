/*
 * Holds one release's metadata; only versionName, versionCode and fileName are required, the rest
 * default to zero, empty or a latest-APK path.
 */
package org.miritix.update

data class AppReleaseInfo(
    val versionName: String,
    val versionCode: Int,
    val minVersionCode: Int = 0,
    val fileName: String,
    val abi: String = "",
    val size: Long = 0L,
    val sha256: String = "",
    val releaseNotes: String = "",
    val updatedAt: String = "",
    val downloadUrl: String = "/download/miritix-latest.apk",
    val versionedDownloadUrl: String = ""
)
