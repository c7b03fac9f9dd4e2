/*
 * Response wrapper: code, message and a nullable list of RecentListModel entries.
 */
package com.pelrinex.brainlinktune.model

data class RecentDetailModel (
    var code: Int? = null,
    var msg: String? = null,
    var list: ArrayList<RecentListModel>? = null
)
