/*
 * Room access to the segments table, keyed by card. The list queries sort by index,
 * observeSegments re-emits on table changes, and insert overwrites a row with the same id.
 */
package ru.belvilix.uzi.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SegmentDao {
    @Query("SELECT * FROM segments WHERE cardId = :cardId ORDER BY `index` ASC")
    fun observeSegments(cardId: String): Flow<List<Segment>>

    @Query("SELECT * FROM segments WHERE cardId = :cardId ORDER BY `index` ASC")
    suspend fun getSegments(cardId: String): List<Segment>

    /**
     * Yields 0 both for a card with no segments and for one whose top index is 0.
     */
    @Query("SELECT COALESCE(MAX(`index`), 0) FROM segments WHERE cardId = :cardId")
    suspend fun maxIndex(cardId: String): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(segment: Segment)

    @Delete
    suspend fun delete(segment: Segment)

    @Query("SELECT COUNT(*) FROM segments WHERE cardId = :cardId")
    suspend fun count(cardId: String): Int
}
