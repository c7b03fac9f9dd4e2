package com.pelrinex.brainlinktune.manager

enum class BluetoothLight(val str: String) { ON("1"),OFF("0");companion object {
    fun from(value: String): BluetoothLight {
        val retEnum:BluetoothLight
        // Throws NoSuchElementException for anything other than exactly "1" or "0".
        retEnum = values().first { it.str == value }
        return retEnum
    }
}}
