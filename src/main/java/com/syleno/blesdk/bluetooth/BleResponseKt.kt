/*
 * Converts text replies into BleResponse values and vehicle states into LockState; JvmName sets
 * the Java class name of these top-level functions to BleResponseKt.
 */
@file:JvmName("BleResponseKt")

package com.syleno.blesdk.bluetooth

import com.syleno.blesdk.ctg.LockState

/**
 * The when is exhaustive over the sealed class, so no else branch is needed.
 */
fun BleResponse.VehicleState.toLockState(): LockState {
    return when (this) {
        BleResponse.VehicleState.Locked    -> LockState.LOCKED
        BleResponse.VehicleState.Unlocked  -> LockState.UNLOCKED
        BleResponse.VehicleState.Unknown   -> LockState.UNKNOWN
    }
}

/**
 * Matching is exact and case-sensitive; any other text, such as "y" or "YES", maps to
 * Command.Failed, the same as "Z".
 */
fun String.toBleResponse(): BleResponse {
    return when (this) {
        "F"        -> BleResponse.Command.ScriptFailed
        "V"        -> BleResponse.Command.NoScript
        "X"        -> BleResponse.Command.NoKey
        "Y"        -> BleResponse.Command.Success
        "Z"        -> BleResponse.Command.Failed
        "YLOW"     -> BleResponse.VehicleState.Unlocked
        "YHIGH"    -> BleResponse.VehicleState.Locked
        "YUNKNOWN" -> BleResponse.VehicleState.Unknown
        else       -> BleResponse.Command.Failed
    }
}
