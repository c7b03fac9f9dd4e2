/*
 * Nullable firmware details: chip type, version, link, music list and content text.
 */
package com.pelrinex.brainlinktune.model

data class FirmwareModel (
    var chipType: String? = null,
    var version: String? = null,
    var link: String? = null,
    var music: ArrayList<String>? = null,
    var content: String? = null
)
