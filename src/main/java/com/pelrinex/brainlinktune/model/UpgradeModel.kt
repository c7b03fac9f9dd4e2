/*
 * Carries a code, a message and a nullable list of FirmwareModel entries.
 */
package com.pelrinex.brainlinktune.model

data class UpgradeModel(
    var code:Int? = null,
    var msg:String? = null,
    var firmware:ArrayList<FirmwareModel>? = null
)
