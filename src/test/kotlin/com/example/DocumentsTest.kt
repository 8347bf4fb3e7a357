/*
 * Drives the document features through the ViewModel and checks the rows and files they leave: the
 * first-run guide, PDFs written from text and images, scans that are copied, renamed and deleted,
 * and sources that cannot be read. Page and thumbnail sizes are read back through PdfRenderer and
 * BitmapFactory.
 */
package com.example

import android.content.ContentProvider
import android.content.ContentValues
import android.content.ContextWrapper
import android.content.pm.ProviderInfo
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor

import androidx.lifecycle.viewModelScope

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

import kotlinx.coroutines.launch

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowContentResolver

@RunWith(RobolectricTestRunner::class)
class DocumentsTest : AppTest() {

    private fun assertA4PdfWithThumbnail(pdfPath: String, thumbnailPath: String) {
        PdfRenderer(ParcelFileDescriptor.open(File(pdfPath), ParcelFileDescriptor.MODE_READ_ONLY)).use { pdf ->
            assertEquals(1, pdf.pageCount)
            // 595 by 842 points is the A4 page size.
            pdf.openPage(0).use { assertEquals(595 to 842, it.width to it.height) }
        }
        val thumbnail = BitmapFactory.decodeFile(thumbnailPath)
        // A width of 400 keeps A4's ratio: 400 × 842 / 595 ≈ 566.05, which rounds to 566.
        assertEquals(400 to 566, thumbnail.width to thumbnail.height)
    }

    private fun image(name: String, format: String) = File(app.cacheDir, name).also {
        // Writes a black 100 by 80 pixel image in the given format, so the test has real files
        // behind its file URIs.
        ImageIO.write(BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB), format, it)
    }

    @Test
    fun guideIsMadeOnTheFirstRunOnly() {
        startWithGuide()
        val guide = rows().single()
        assertEquals(File(app.filesDir, "demo_scan.pdf").path, guide.pdfPath)
        assertA4PdfWithThumbnail(guide.pdfPath, File(app.filesDir, "demo_thumb.jpg").path)

        start()
        // A second start must not add the guide again. The sleep lets any background insert land
        // first, because await returns at once on any list, empty or not.
        Thread.sleep(500)
        await { rows() }
        assertEquals(listOf(guide), rows())
    }

    @Test
    fun writerMakesAPdfFromImagesAndTextAndListsItNewestFirst() {
        val viewModel = startWithGuide()
        var listed = emptyList<String>()
        // Collects the list as a screen would, so the test sees each update the ViewModel
        // publishes.
        viewModel.viewModelScope.launch { viewModel.documents.collect { list -> listed = list.map { it.name } } }
        // missing.png is never written, yet the PDF must still be made from the two readable
        // images and the text.
        val images = listOf(image("a.png", "png"), image("b.jpg", "jpg"), File(app.cacheDir, "missing.png"))
        // The writer's work is to stay off the main thread
        var onMain: Boolean? = null
        val context = object : ContextWrapper(app) {
            // The writer reaches filesDir while saving, and the thread of that call is recorded
            // here; a null would mean the writer never asked.
            override fun getFilesDir() = super.getFilesDir().also { onMain = Looper.myLooper() == Looper.getMainLooper() }
        }
        viewModel.createManualPdf("Notes", "Hello\nworld", -1, 1, images.map { Uri.fromFile(it) }, context)

        await { listed.takeIf { it.size == 2 } }
        assertEquals(false, onMain)
        assertEquals(listOf("Notes", "Welcome to Antify Scan"), listed)
        // The newest row, since the DAO orders by descending id.
        val notes = rows().first()
        assertA4PdfWithThumbnail(notes.pdfPath, notes.thumbnailPath)
    }

    @Test
    fun savedScanIsCopiedRenamedAndDeleted() {
        val viewModel = startWithGuide()
        // Only a header line, not a full PDF; saving copies the bytes as they are, which the
        // equality check below confirms.
        val pdf = File(app.cacheDir, "scan.pdf").apply { writeText("%PDF-1.4 scan") }
        val thumbnail = image("scan.jpg", "jpg")
        viewModel.saveDocument("Scan", Uri.fromFile(pdf), Uri.fromFile(thumbnail))
        val saved = await { rows().firstOrNull { it.name == "Scan" } }
        // The copy lives directly in filesDir, apart from its source in the cache.
        assertEquals(app.filesDir.path, File(saved.pdfPath).parent)
        assertEquals(pdf.readText(), File(saved.pdfPath).readText())
        assertTrue(File(saved.thumbnailPath).readBytes().contentEquals(thumbnail.readBytes()))

        viewModel.renameDocument(saved, "Receipt")
        await { rows().firstOrNull { it.name == "Receipt" } }
        // saved still carries the old name, yet its row and both of its files must go, as the
        // checks below require.
        viewModel.deleteDocument(saved)
        await { rows().takeIf { it.size == 1 } }
        assertFalse(File(saved.pdfPath).exists() || File(saved.thumbnailPath).exists())
    }

    @Test
    fun unreadableUrisAddNoDocument() {
        val viewModel = startWithGuide()
        // A provider that gives no stream, and a file that isn't there
        ShadowContentResolver.registerProviderInternal("empty", object : ContentProvider() {
            override fun onCreate() = true
            override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = null
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
            override fun getType(uri: Uri) = null
            override fun insert(uri: Uri, values: ContentValues?) = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        }.apply { attachInfo(app, ProviderInfo().apply { authority = "empty" }) })
        val thumbnail = Uri.fromFile(image("t.jpg", "jpg"))
        // Neither source can be read, so neither save may add a row; the sleep lets both
        // background attempts end before the count is taken.
        viewModel.saveDocument("Empty", Uri.parse("content://empty/scan.pdf"), thumbnail)
        viewModel.saveDocument("Missing", Uri.fromFile(File(app.cacheDir, "missing.pdf")), thumbnail)
        Thread.sleep(500)
        await { rows() }
        assertEquals(1, rows().size)
    }

    @Test
    fun darkModeIsKeptForTheNextStart() {
        val viewModel = start()
        // Read back by a new activity and ViewModel, so the choice must be stored, not only held
        // in memory.
        viewModel.toggleDarkMode()
        assertTrue(viewModel.isDarkMode.value)
        assertTrue(start().isDarkMode.value)
    }
}
