/*
 * A sealed set of singleton destinations, so a when over NavRoute must handle all five.
 */
package org.miritix.ui

/**
 * Destinations of the phone navigation.
 */
internal sealed interface NavRoute {
    data object Home : NavRoute
    data object Version : NavRoute
    data object ActivationGuide : NavRoute
    data object Settings : NavRoute
    data object Diagnostics : NavRoute
}
