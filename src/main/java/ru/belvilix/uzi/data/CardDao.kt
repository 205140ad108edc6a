package ru.belvilix.uzi.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface CardDao {

    /**
     * REPLACE deletes the row with the same id and inserts the new one, so every column takes the
     * passed Card's value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(card: Card)

    @Update
    suspend fun update(card: Card)

    /**
     * Cards list with stats: segment count + total duration. LEFT JOIN keeps cards without
     * segments: count 0, and COALESCE turns their null SUM into 0. Segments of 1500 and 2500 ms
     * give count 2, total 4000. The Flow re-emits when either table changes.
     */
    @Query(
        """
        SELECT c.id, c.note, c.createdAt, c.updatedAt,
               c.serverStatus, c.localState,
               COUNT(s.id) AS segmentCount,
               COALESCE(SUM(s.durationMs), 0) AS totalDurationMs
        FROM cards c
        LEFT JOIN segments s ON s.cardId = c.id
        GROUP BY c.id, c.note, c.createdAt, c.updatedAt, c.serverStatus, c.localState
        ORDER BY c.createdAt DESC
        """
    )
    fun observeCardsWithStats(): Flow<List<CardWithStats>>

    @Query("SELECT * FROM cards WHERE id = :id")
    fun observeCard(id: String): Flow<Card?>

    @Query("SELECT * FROM cards WHERE id = :id")
    suspend fun getCard(id: String): Card?

    @Query("UPDATE cards SET note = :note, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateNote(id: String, note: String, updatedAt: Long)

    // metadata (patient age / workplace / device)
    @Query("UPDATE cards SET patientAge = :patientAge, workplace = :workplace, device = :device, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateMeta(id: String, patientAge: Int?, workplace: String?, device: String?, updatedAt: Long)

    /**
     * An id with no row updates nothing and raises no error.
     */
    @Query("UPDATE cards SET localState = :state, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateLocalState(id: String, state: String, updatedAt: Long)

    // sets local state and error text in one step
    @Query("UPDATE cards SET localState = :state, errorText = :errorText, updatedAt = :updatedAt WHERE id = :id")
    suspend fun updateLocalStateWithError(id: String, state: String, errorText: String?, updatedAt: Long)

    @Query("DELETE FROM cards WHERE id = :id")
    suspend fun deleteById(id: String)
}
