/*
 * Checks sign-in persistence and Drive sync against the local DriveServer from the stubs package,
 * reached through the drive.rootUrl property. Sync reports through a callback how many documents
 * it uploaded; the tests await that count and then inspect the rows and the server's stored files.
 */
package com.example

import com.example.stubs.DriveServer

import java.io.File
import java.net.ServerSocket

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DriveBackupTest : AppTest() {

    @get:Rule
    val temp = TemporaryFolder()

    private val driveDir get() = temp.root.toPath()

    /**
     * DriveServiceHelper reads this property when it is built, so the property must be set before
     * a helper is made.
     */
    private fun useDrive(port: Int) = System.setProperty("drive.rootUrl", "http://127.0.0.1:$port/")

    @Test
    fun signInIsKeptUntilSignOut() {
        start().setSignedInAccount("ana@example.com")
        val restored = start()
        assertEquals("ana@example.com", restored.signedInUser.value)
        restored.setSignedInAccount(null)
        assertNull(restored.signedInUser.value)
        assertNull(start().signedInUser.value)
    }

    @Test
    fun syncUploadsEachUnsyncedDocumentOnce() {
        // Port 0 lets the server take a free port, which is read back from its address below.
        val server = DriveServer.start(0, driveDir)
        try {
            useDrive(server.address.port)
            val viewModel = startWithGuide()
            viewModel.setSignedInAccount("ana@example.com")
            var count: Int? = null
            viewModel.syncAllDocumentsToDrive { count = it }
            // Already true when the call returns, before the upload has run.
            assertTrue(viewModel.isSyncing.value)
            assertEquals(1, await { count })
            assertFalse(viewModel.isSyncing.value)
            val guide = rows().single()
            assertTrue(guide.isSynced)
            // The server stores the bytes under the id it answered, so this compares the local PDF
            // with what arrived.
            assertTrue(File(guide.pdfPath).readBytes().contentEquals(driveDir.resolve(guide.driveFileId!!).toFile().readBytes()))
            assertTrue(driveDir.resolve(guide.driveFileId + ".json").toFile().readText().contains("Welcome to Antify Scan.pdf"))

            count = null
            viewModel.syncAllDocumentsToDrive { count = it }
            // The guide is synced now, so a second run uploads nothing.
            assertEquals(0, await { count })
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun failedOrSignedOutSyncLeavesDocumentsUnsynced() {
        // A port that was free a moment ago, with nothing listening on it, so uploads cannot
        // connect.
        val freePort = ServerSocket(0).use { it.localPort }
        useDrive(freePort)
        val viewModel = startWithGuide()
        var count: Int? = null
        viewModel.syncAllDocumentsToDrive { count = it }
        assertFalse(viewModel.isSyncing.value)
        viewModel.setSignedInAccount("ana@example.com")
        viewModel.syncAllDocumentsToDrive { count = it }
        assertEquals(0, await { count })

        val server = DriveServer.start(freePort, driveDir)
        try {
            // With the server up, a PDF that is gone from disk still fails to upload and leaves
            // the row unsynced.
            File(rows().single().pdfPath).delete()
            count = null
            viewModel.syncAllDocumentsToDrive { count = it }
            assertEquals(0, await { count })
            assertFalse(rows().single().isSynced)
        } finally {
            server.stop(0)
        }
    }
}
