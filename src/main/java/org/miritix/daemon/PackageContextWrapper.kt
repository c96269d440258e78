/*
 * Wraps a context so that package-name queries, including those made through
 * getApplicationContext, report targetPackage.
 */
package org.miritix.daemon

import android.content.AttributionSource
import android.content.Context
import android.content.ContextWrapper
import android.os.Build

/**
 * Binds a [ContextWrapper] to a specific package name: the package name,
 * op package name and attribution source all report [targetPackage].
 */
class PackageContextWrapper(
    context: Context,
    private val targetPackage: String,
) : ContextWrapper(context) {

    override fun getPackageName(): String = targetPackage

    override fun getOpPackageName(): String = targetPackage

    override fun getApplicationContext(): Context = this

    override fun getAttributionSource(): AttributionSource {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and above, the attribution source pairs this process's uid with
            // targetPackage.
            AttributionSource.Builder(android.os.Process.myUid())
                .setPackageName(targetPackage)
                .build()
        } else {
            super.getAttributionSource()
        }
    }
}
