/*
 * Room access to the record table: read every row newest-first by id, insert one row, or clear the
 * table.
 */
package com.pelrinex.brainlinktune.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface RecordDao {

    @Query("SELECT * FROM t_reccord_table ORDER BY id DESC")
    fun fetchAll(): List<RecordModel>

    /**
     * A row whose key already exists is skipped, not replaced.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(record: RecordModel)

    @Query("DELETE FROM t_reccord_table")
    suspend fun deleteAll()
}
