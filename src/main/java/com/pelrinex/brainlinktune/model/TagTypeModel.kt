/*
 * Holds a named, numbered group of TagModel entries; every field is nullable.
 */
package com.pelrinex.brainlinktune.model

data class TagTypeModel(
    var typeNmae:String?=null,
    var typeId:Int?=null,
    var list:ArrayList<TagModel>?=null
)
