/*
 * Pairs a code and message with a list of strings, all nullable.
 */
package com.pelrinex.brainlinktune.model

data class SingerModel(var code: Int? = null,
                       var msg: String? = null,
                       var list: ArrayList<String>? = null)
