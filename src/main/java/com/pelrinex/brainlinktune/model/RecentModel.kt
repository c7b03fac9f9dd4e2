/*
 * Mutable data class with every field null by default; equality compares both integer lists
 * element by element.
 */
package com.pelrinex.brainlinktune.model

data class RecentModel(var syncTime: Int? = null,
                       var num: Int? = null,
                       var times: Int? = null,
                       var syncNumber: Int? = null,
                       var isToday: Int? = null,
                       var focusArr: ArrayList<Int>? = null,
                       var relaxArr: ArrayList<Int>? = null)
