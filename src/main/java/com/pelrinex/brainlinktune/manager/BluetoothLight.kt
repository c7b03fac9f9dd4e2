/*
 * Maps codes "1" and "0" to ON and OFF; from throws otherwise.
 */
package com.pelrinex.brainlinktune.manager

enum class BluetoothLight(val str: String) { ON("1"),OFF("0");companion object {
    fun from(value: String): BluetoothLight {
        return values().first { it.str == value }
    }
}}
