/*
 * Orders reflected methods by descending parameter count, so the longest overload sorts first.
 */
package org.miritix.daemon

import java.lang.reflect.Method
import java.util.Comparator

class SetPrimaryClipAsPackageComparator : Comparator<Method> {
    override fun compare(first: Method, second: Method): Int {
        return second.parameterTypes.size.compareTo(first.parameterTypes.size)
    }
}
