/*
 * Mutable nullable record of id, type, time span and flow count.
 */
package com.pelrinex.brainlinktune.model

data class DataModel (
    var trainId: Int? = null,
    var type: Int? = null,
    var startTime: Long? = null,
    var endTime: Long? = null,
    var flowTimes: Int? = null
)
