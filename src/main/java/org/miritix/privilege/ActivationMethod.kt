/*
 * Activation modes, each paired with the string sent in readiness JSON.
 */
package org.miritix.privilege

enum class ActivationMethod(val wireValue: String) {
    NONE("none"),
    WIRELESS_ADB("wireless_adb"),
    ADB_TCPIP("adb_tcpip")
}
