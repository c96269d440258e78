package org.miritix.update

/**
 * 安装流程发起动作的结果，给 UI 做分支用。
 */
sealed interface InstallLaunchResult {
    /** 已拉起系统 Installer。 */
    data object Launched : InstallLaunchResult

    /** 用户尚未给应用"安装未知应用"权限。 */
    data object NeedUnknownSourcesPermission : InstallLaunchResult

    /** 拉起安装失败，附带错误信息。 */
    data class Failed(val message: String) : InstallLaunchResult
}
