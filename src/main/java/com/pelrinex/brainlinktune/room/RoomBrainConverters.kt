/*
 * Converts lists of BrainModel or Int to JSON text and back, using Gson in both directions, so
 * Room can store each list in one column.
 */
package com.pelrinex.brainlinktune.room

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class RoomBrainConverters {

    @TypeConverter
    fun stringToObject(value: String): ArrayList<BrainModel> {
        // The anonymous TypeToken subclass keeps the element type that erasure would drop, so Gson
        // builds BrainModel objects and not maps.
        val listType = object : TypeToken<ArrayList<BrainModel>>() {}.type
        return Gson().fromJson(value, listType)
    }

    @TypeConverter
    fun objectToString(list: ArrayList<BrainModel>): String {
        return Gson().toJson(list)
    }

    @TypeConverter
    fun strToObject(value: String): ArrayList<Int> {
        val listType = object : TypeToken<ArrayList<Int>>() {}.type
        return Gson().fromJson(value, listType)
    }

    @TypeConverter
    fun objectToStr(list: ArrayList<Int>): String {
        return Gson().toJson(list)
    }
}
