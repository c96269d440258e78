/*
 * Command names are plain strings, grouped by a dotted prefix that names their area, such as
 * session, device, apps, notification, surface, stream, slot, audio, input or daemon. Related
 * commands come in pairs: a request ends in .req and its answer in .res, and a command can have a
 * matching Ack value. Both sides must use these exact strings, so changing one value breaks
 * matching wherever it is compared.
 */
package org.miritix.protocol

object NcCmd {
    /**
     * DEVICE_SCREEN_POWER_ACK is the paired value for DEVICE_SCREEN_POWER.
     */
    const val LAN_SIGNAL: String = "session.lanSignal"
    const val SESSION_TERMINATE: String = "session.terminate"
    const val DEVICE_SCREEN_POWER: String = "device.screenPower"
    const val DEVICE_SCREEN_POWER_ACK: String = "device.screenPowerAck"

    /**
     * Signaling commands between the phone and the car: the phone asks to cast, the car accepts
     * with the negotiationId of the offer to come, and the phone reports its readiness. The car
     * may also ask first (CAST_INVITE, with its negotiationId); the phone's user then starts it.
     */
    const val CAST_REQUEST: String = "cast.request"
    const val CAST_ACCEPT: String = "cast.accept"
    const val CAST_INVITE: String = "cast.invite"
    const val DEVICE_READINESS: String = "device.readiness"

    /**
     * List and icon requests each have a response value with the same prefix and a .res suffix.
     */
    const val APPS_LIST_REQ: String = "apps.list.req"
    const val APPS_LIST_RES: String = "apps.list.res"
    const val APPS_ICON_REQ: String = "apps.icon.req"
    const val APPS_ICON_RES: String = "apps.icon.res"

    /**
     * Post, remove and dismiss are single commands, and the list pair uses the same .req/.res
     * naming.
     */
    const val NOTIFICATION_POST: String = "notification.post"
    const val NOTIFICATION_REMOVE: String = "notification.remove"
    const val NOTIFICATION_DISMISS: String = "notification.dismiss"
    const val NOTIFICATION_LIST_REQ: String = "notification.list.req"
    const val NOTIFICATION_LIST_RES: String = "notification.list.res"

    /**
     * SURFACE_ORIENTATION and SURFACE_ORIENTATION_CHANGED are separate strings and must not be
     * confused.
     */
    const val SURFACE_OPEN: String = "surface.open"
    const val SURFACE_ORIENTATION: String = "surface.orientation"
    const val SURFACE_ORIENTATION_CHANGED: String = "surface.orientationChanged"
    const val SURFACE_RELAUNCH: String = "surface.relaunch"
    const val SURFACE_FULLSCREEN: String = "surface.fullscreen"
    const val SURFACE_LAYOUT: String = "surface.layout"
    const val SURFACE_CLOSE: String = "surface.close"
    const val STREAM_QUALITY: String = "stream.quality"
    const val STREAM_TELEMETRY: String = "stream.telemetry"
    const val SLOT_VISIBILITY: String = "slot.visibility"
    const val AUDIO_OUTPUT: String = "audio.output"
    const val INPUT_POINTER: String = "input.pointer"
    const val INPUT_KEY: String = "input.key"
    const val INPUT_TEXT: String = "input.text"
    const val DAEMON_SHUTDOWN: String = "daemon.shutdown"
    const val DAEMON_PANEL_RENEW: String = "daemon.panelRenew"
    /** A daemon diagnostic (stream type 0x22) passed on to the car. */
    const val DAEMON_DIAGNOSTIC: String = "daemon.diagnostic"
}
