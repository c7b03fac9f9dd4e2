/*
 * Holds only a nullable code and message; instances are equal when both match.
 */
package com.pelrinex.brainlinktune.model

data class StatusModel(var code: Int?=null,
var msg: String?=null)
