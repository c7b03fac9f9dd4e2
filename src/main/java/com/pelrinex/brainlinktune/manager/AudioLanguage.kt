package com.pelrinex.brainlinktune.manager

enum class AudioLanguage(val str: String) { CHINESE("F"), ENGLISH("0");companion object {
    fun from(value: String): AudioLanguage {
        val retEnum:AudioLanguage
        // Throws NoSuchElementException when no constant's str equals value exactly.
        retEnum = values().first { it.str == value }
        return retEnum
    }
}}
