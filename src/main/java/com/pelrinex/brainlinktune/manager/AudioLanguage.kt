/*
 * Maps single-character language codes to values; unknown codes make from throw.
 */
package com.pelrinex.brainlinktune.manager

enum class AudioLanguage(val str: String) { CHINESE("F"), ENGLISH("0");companion object {
    fun from(value: String): AudioLanguage {
        return values().first { it.str == value }
    }
}}
