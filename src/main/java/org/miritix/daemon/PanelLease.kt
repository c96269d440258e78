/*
 * Keeps the panel blanked only while a timed lease keeps being renewed: blank acquires the lease
 * and powers the panel off, renew extends the deadline, and expire calls restore once the deadline
 * has passed. A failed power-on sets restoring and a 2 s retry deadline, so later expire calls try
 * again.
 */
package org.miritix.daemon

/**
 * 面板熄屏租约：熄屏后若在超时前未续租则恢复点亮；恢复失败时稍后重试。
 */
class PanelLease(
    private val now: () -> Long,
    private val acquire: () -> Boolean,
    private val power: (Boolean) -> Boolean,
    private val release: () -> Unit,
) {
    private var deadline: Long? = null
    private var restoring = false

    @Synchronized
    fun blank(hasDisplay: Boolean, interactive: Boolean): Boolean {
        if (!hasDisplay || !interactive) return false
        // An existing lease counts as blanked unless a failed restore is waiting for a retry.
        if (deadline != null) return !restoring
        if (!acquire()) return false
        deadline = now() + TIMEOUT_MS
        if (power(false)) return true
        restore()
        return false
    }

    @Synchronized
    fun renew() {
        val leaseDeadline = deadline ?: return
        val current = now()
        // Example: a lease set at 0 ends at 15000, and renew at 10000 moves it to 25000. Renew at
        // 15000, or while restoring, does nothing.
        if (!restoring && current < leaseDeadline) deadline = current + TIMEOUT_MS
    }

    @Synchronized
    fun expire(): Boolean? {
        val leaseDeadline = deadline ?: return null
        return if (now() >= leaseDeadline) restore() else null
    }

    @Synchronized
    fun restore(): Boolean? {
        deadline ?: return null
        val success = power(true)
        restoring = !success
        release()
        deadline = if (success) null else now() + RETRY_MS
        return success
    }

    companion object {
        const val TIMEOUT_MS = 15_000L
        private const val RETRY_MS = 2_000L
    }
}
