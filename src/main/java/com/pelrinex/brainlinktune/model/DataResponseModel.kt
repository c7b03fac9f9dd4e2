/*
 * Response wrapper: code, message and a nullable list of DataModel records.
 */
package com.pelrinex.brainlinktune.model

data class DataResponseModel (
    var code: Int? = null,
    var msg: String? = null,
    var list: ArrayList<DataModel>? = null
)
