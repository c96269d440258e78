/*
 * Models each stage of an in-app update flow as one closed set of immutable states. Because the
 * interface is sealed, a `when` over UpdateState can cover every case without an else branch, so
 * adding a state makes such checks fail to compile until they handle it. Data classes give value
 * equality and copy(), and the later stages carry the AppReleaseInfo they apply to.
 */
package org.miritix.update

// App 更新状态。
sealed interface UpdateState {
	/**
	 * As a data object it has a single instance and prints as its plain name.
	 */
	data object Idle : UpdateState                                                                                  // 空闲态
	/**
	 * Two Checking values are equal only when their manual flags match.
	 */
	data class Checking(                                                                                            // 正在检查更新
		val manual: Boolean,                                                                                        // true=用户手动触发，false=自动触发
		) : UpdateState
	/**
	 * The timestamp is part of equality, so two checks at different times give unequal states.
	 * serverHasRelease defaults to true, so a caller must pass false to report that the server has
	 * no release.
	 */
	data class UpToDate(                                                                                            // 已是最新版本
		val currentVersionName: String,                                                                             // 当前安装的版本名
		val currentVersionCode: Int,                                                                                // 当前安装的版本号
		val checkedAtMs: Long,                                                                                      // 检查时间戳（毫秒）
		val serverHasRelease: Boolean = true,                                                                       // 服务端是否存在 release
		) : UpdateState
	/**
	 * No field has a default, so every construction must state mandatory, showDialog and
	 * cachedApkReady.
	 */
	data class UpdateAvailable(                                                                                     // 发现新版本
		val release: AppReleaseInfo,                                                                                // 新版信息
		val mandatory: Boolean,                                                                                     // 是否强制更新
		val showDialog: Boolean,                                                                                    // 是否弹出更新对话框
		val cachedApkReady: Boolean,                                                                                // 缓存中是否已有可用的 APK
		) : UpdateState
	/**
	 * No range is enforced: nothing here keeps downloadedBytes at or below totalBytes or
	 * totalBytes above zero, so for 512 of 2048 bytes a reader computes 25% itself.
	 */
	data class Downloading(                                                                                         // 正在下载
		val release: AppReleaseInfo,                                                                                // 正在下载的版本信息
		val downloadedBytes: Long,                                                                                  // 已下载字节数
		val totalBytes: Long,                                                                                       // 总字节数
		val speedBytesPerSec: Long,                                                                                 // 下载速率（字节/秒）
		) : UpdateState
	data class Verifying(                                                                                           // 正在校验已下载的 APK
		val release: AppReleaseInfo,                                                                                // 正在校验的版本信息
		) : UpdateState
	/**
	 * autoTriggerInstall defaults to false, so install is started automatically only when a caller
	 * sets it.
	 */
	data class ReadyToInstall(                                                                                      // 可以安装
		val release: AppReleaseInfo,                                                                                // 待安装的版本信息
		val apkFilePath: String,                                                                                    // APK 文件完整路径
		val needsPermission: Boolean,                                                                               // 是否需要先授权才能安装
		val autoTriggerInstall: Boolean = false,                                                                    // 是否自动唤起安装
		) : UpdateState
	/**
	 * With the defaults, Error("msg") is tied to no release and does not allow a retry.
	 */
	data class Error(                                                                                               // 出错
		val message: String,                                                                                        // 错误信息
		val release: AppReleaseInfo? = null,                                                                        // 关联的版本信息，可为 null
		val canRetryDownload: Boolean = false,                                                                      // 是否可以重新下载
		) : UpdateState
}
