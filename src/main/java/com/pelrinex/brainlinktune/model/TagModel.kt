package com.pelrinex.brainlinktune.model

/**
 * edit is non-null and in the constructor, so toggling it changes equals and hashCode.
 */
data class TagModel(var id: Int?=null,
                    var name: String?=null,
                    var isCustom: Int?=null,
                    var selected: Int?=null,
                    var edit:Boolean=false)
