/*
 * Orders reflected methods so those with more parameters come first; equal counts compare as
 * equal.
 */
package org.miritix.daemon

import java.lang.reflect.Method
import java.util.Comparator

class SetClipboardComparator : Comparator<Method> {
    override fun compare(first: Method, second: Method): Int {
        return second.parameterTypes.size.compareTo(first.parameterTypes.size)
    }
}
