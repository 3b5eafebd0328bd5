/*
 * Room queries on the locations table: all gives a name-sorted Flow that emits again after each
 * table change, while allOnce and the suspend writes serve one-shot reads and edits.
 */
package com.zj.sitecamera.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface LocationDao {
    @Query("SELECT * FROM locations ORDER BY name")
    fun all(): Flow<List<LocationEntity>>

    @Query("SELECT * FROM locations ORDER BY name")
    suspend fun allOnce(): List<LocationEntity>

    /**
     * REPLACE overwrites a row with the same id; id 0 gets a generated key, which is returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: LocationEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<LocationEntity>)

    @Update
    suspend fun update(item: LocationEntity)

    @Delete
    suspend fun delete(item: LocationEntity)

    @Query("DELETE FROM locations")
    suspend fun clear()

    @Query("SELECT COUNT(*) FROM locations")
    suspend fun count(): Int

    /**
     * kw is used as given, so callers add % wildcards; without them only whole-field matches hit.
     */
    @Query("SELECT * FROM locations WHERE name LIKE :kw OR code LIKE :kw OR remark LIKE :kw ORDER BY name")
    suspend fun search(kw: String): List<LocationEntity>
}
