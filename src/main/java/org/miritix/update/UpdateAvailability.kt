package org.miritix.update

/** 判定结果：本地是否落后远程。 */
sealed interface UpdateAvailability {
    /** 已经是最新版（或本地版本 >= 远程版本）。 */
    data class UpToDate(
        val currentVersionName: String,
        val currentVersionCode: Int,
        val remote: AppReleaseInfo?,
    ) : UpdateAvailability

    /** 存在比本地更新的版本。 */
    data class Available(
        val release: AppReleaseInfo,
        /** 本地版低于 release.minVersionCode，被标记为强制更新。 */
        val mandatory: Boolean,
        /** 被用户显式 Skip 过；仅对非强制更新生效。 */
        val skipped: Boolean,
    ) : UpdateAvailability
}
