package com.pelrinex.brainlinktune.room

import androidx.room.Entity
import androidx.room.PrimaryKey
import org.json.JSONArray
import org.json.JSONObject

/**
 * One training record read from the headband (ConnectManager.startParseData), kept in Room while
 * its upload is pending. The time fields are the device's clock; year is two digits (year - 2000).
 */
@Entity(tableName = "t_reccord_table")
class RecordModel {
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0

    var second: Int = 0
    var minute: Int = 0
    var hour: Int = 0
    var week: Int = 0
    var day: Int = 0
    var month: Int = 0
    var year: Int = 0

    var mode: Int = 0

    var brains: ArrayList<BrainModel> = arrayListOf()

    // 1-based indexes into brains of the flagged samples (mode 3 and mode 4).
    var distracted: ArrayList<Int> = arrayListOf()
    var encourage: ArrayList<Int> = arrayListOf()

    // Mode 1 counters.
    var red: Int = 0
    var yellow: Int = 0
    var green: Int = 0
    var undone: Int = 0

    /**
     * {"year": 2024, "month": 1-12, "day": 1-31, "week": 0-6 (0 = Sunday), "hour", "minute", "second",
     *  "mode": Int, "attention": [Int 0-100], "meditation": [Int 0-100] (one entry per sample, same length),
     *  "distracted": [Int], "encourage": [Int] (1-based sample numbers), "red", "yellow", "green", "undone": Int}
     */
    fun toJSONObject(): JSONObject {
        val json = JSONObject()
        json.put("year", 2000 + year)
        json.put("month", month)
        json.put("day", day)
        json.put("week", week)
        json.put("hour", hour)
        json.put("minute", minute)
        json.put("second", second)
        json.put("mode", mode)
        json.put("attention", JSONArray(brains.map { it.attention }))
        json.put("meditation", JSONArray(brains.map { it.meditation }))
        json.put("distracted", JSONArray(distracted))
        json.put("encourage", JSONArray(encourage))
        json.put("red", red)
        json.put("yellow", yellow)
        json.put("green", green)
        json.put("undone", undone)
        return json
    }

    /**
     * False when the parse stopped early (no samples) or left a time field out of range.
     */
    fun checkDataValid(): Boolean {
        return brains.isNotEmpty() && second in 0..59 && minute in 0..59 && hour in 0..23 &&
            week in 0..6 && day in 1..31 && month in 1..12 && year in 0..99
    }
}
