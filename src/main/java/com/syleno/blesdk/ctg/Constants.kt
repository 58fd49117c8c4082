/*
 * Holds one internal string constant, named as a preferences key prefix.
 */
package com.syleno.blesdk.ctg

object Constants {
    internal const val PREFS_AUTH_KEY = "GETGO_AUTH_KEY_"
}
