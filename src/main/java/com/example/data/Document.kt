/*
 * One saved scan row: where its PDF and thumbnail lie and whether Drive holds a copy; an id of 0
 * lets Room assign the key on insert.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "documents")
data class Document(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val name: String,
    val pdfPath: String,
    val thumbnailPath: String,
    val isSynced: Boolean = false,
    val driveFileId: String? = null
)
