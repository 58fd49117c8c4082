/*
 * Tags each internal BLE command with the single byte it carries as commandId.
 */
package com.syleno.blesdk.bluetooth

enum class BleInternalCommand(val commandId: Byte) {
    CONNECT(0x2D),
    DISCONNECT(0x2E),
    VEHICLE_AUTH_1(0x37),
    VEHICLE_AUTH_2(0x38),
    LOCK_VEHICLE(0x39),
    UNLOCK_VEHICLE(0x3A),
    VEHICLE_ACTION_1(0x3B),
    VEHICLE_ACTION_2(0x3C),
    VEHICLE_LOCK_STATE(0x3F),
}
