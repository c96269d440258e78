package org.miritix.ui

import org.miritix.privilege.PrivilegeManager

/** 静默恢复：以默认参数重新走一次 [PrivilegeManager] 的无线 ADB 激活。 */
internal fun silentResumeRecovery(privilege: PrivilegeManager) = privilege.activateViaWirelessAdb()
