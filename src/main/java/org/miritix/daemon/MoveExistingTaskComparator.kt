/*
 * Sorts reflected methods by parameter count, so a three-parameter overload comes before a
 * two-parameter one.
 */
package org.miritix.daemon

import java.lang.reflect.Method
import java.util.Comparator

class MoveExistingTaskComparator : Comparator<Method> {

    override fun compare(firstMethod: Method, secondMethod: Method): Int {
        return secondMethod.parameterTypes.size.compareTo(firstMethod.parameterTypes.size)
    }
}
