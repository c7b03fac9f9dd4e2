/*
 * Holds one attention and meditation reading pair, both mutable.
 */
package com.pelrinex.brainlinktune.room

data class BrainModel(
    var attention: Int,
    var meditation: Int
)
