/*
 * Mutable data class whose fields all default to null, so it can be built with no arguments.
 */
package com.pelrinex.brainlinktune.model

data class RecentListModel(var trainId: Int? = null,//训练id
                           var type: Int? = null,
                           var startTime: Long? = null,
                           var endTime: Long? = null,
                           var averageFocus: Int? = null,
                           var averageRelax: Int? = null,
                           var tags: ArrayList<String>? = null)
