/*
 * Passes document reads and writes straight to the DAO; allDocuments is the same Flow object,
 * taken once when the repository is built.
 */
package com.example.data

import kotlinx.coroutines.flow.Flow

class DocumentRepository(private val documentDao: DocumentDao) {

    val allDocuments: Flow<List<Document>> = documentDao.getAllDocuments()

    suspend fun insert(document: Document) = documentDao.insert(document)

    suspend fun update(document: Document) = documentDao.update(document)

    suspend fun deleteById(id: Int) = documentDao.deleteById(id)
}
