/*
 * Wraps a code, message and remark around a nullable list of TagTypeModel entries.
 */
package com.pelrinex.brainlinktune.model

data class TagListModel(var code: Int?=null,
                        var msg: String?=null,
                        var tagList: ArrayList<TagTypeModel>?=null,
                        var remark: String?=null)
