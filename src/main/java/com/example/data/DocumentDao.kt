/*
 * Room access to the documents table: the list comes as a Flow that emits again after each insert,
 * update or delete, and writes are suspend functions.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import kotlinx.coroutines.flow.Flow

@Dao
interface DocumentDao {
    // Newest first: ids are auto-generated in insertion order
    @Query("SELECT * FROM documents ORDER BY id DESC")
    fun getAllDocuments(): Flow<List<Document>>

    @Insert
    suspend fun insert(document: Document)

    @Update
    suspend fun update(document: Document)

    @Query("DELETE FROM documents WHERE id = :id")
    suspend fun deleteById(id: Int)
}
