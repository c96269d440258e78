/*
 * Probes the current activation state on the IO dispatcher and returns the resulting snapshot to
 * the caller.
 */
package org.miritix.ui

import kotlinx.coroutines.withContext
import org.miritix.privilege.ActivationSnapshot
import org.miritix.privilege.PrivilegeManager

internal suspend fun activationSnapshot(privilege: PrivilegeManager): ActivationSnapshot =
    withContext(kotlinx.coroutines.Dispatchers.IO) { privilege.probeActivation() }
