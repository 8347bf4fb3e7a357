/*
 * Keeps screen state and document actions for a document-scanning app, using one preference file
 * for the theme flag, the signed-in email and a one-time guide flag, and a repository for the
 * document list, which it exposes as a StateFlow. Each create path ends with a PDF and a JPEG
 * thumbnail in filesDir and then inserts a Document row pointing at both files. The two methods
 * that draw a PDF also render its first page into a 400-pixel-wide thumbnail, while saveDocument
 * copies a thumbnail it is given. Signing in creates the Drive helper that sync needs, and signing
 * out clears it, which makes sync do nothing. All work runs in viewModelScope, so it is cancelled
 * when the ViewModel is cleared.
 */
package com.example.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.text.Layout
import android.text.StaticLayout

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.example.data.AppDatabase
import com.example.data.Document
import com.example.data.DocumentRepository
import com.example.data.DriveServiceHelper

import java.io.File
import java.io.FileOutputStream
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

/**
 * Takes the Application rather than an Activity, so preferences, the database and filesDir stay
 * reachable for the ViewModel's whole life.
 */
class ScannerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * One private file holds three keys: dark_mode, signed_in_email and demo_v3_created.
     */
    private val prefs: SharedPreferences = application.getSharedPreferences("scanner_prefs", Context.MODE_PRIVATE)

    /**
     * Seeded from the stored value so the first frame already uses the saved theme, and false when
     * nothing was ever stored.
     */
    private val _isDarkMode = MutableStateFlow(prefs.getBoolean("dark_mode", false))
    val isDarkMode: StateFlow<Boolean> = _isDarkMode.asStateFlow()

    /**
     * Null means no account, and init and setSignedInAccount keep it in step with driveHelper, so
     * one is null exactly when the other is.
     */
    private val _signedInUser = MutableStateFlow<String?>(null)
    val signedInUser: StateFlow<String?> = _signedInUser.asStateFlow()

    /**
     * True only while the upload loop in syncAllDocumentsToDrive is running.
     */
    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    /**
     * Assigned in init, not where it is declared. documents is declared after init, and Kotlin
     * runs initializers in source order, so moving documents above init would read repository
     * before it is set.
     */
    private val repository: DocumentRepository
    
    // Drive Helper
    private var driveHelper: DriveServiceHelper? = null

    init {
        val dao = AppDatabase.getDatabase(application).documentDao()
        repository = DocumentRepository(dao)

        // Restores a stored sign-in so that sync works after a restart without asking the user
        // again.
        val savedEmail = prefs.getString("signed_in_email", null)
        if (savedEmail != null) {
            _signedInUser.value = savedEmail
            driveHelper = DriveServiceHelper(application, savedEmail)
        }

        // Generate an onboarding guide PDF automatically on the first app run
        viewModelScope.launch(Dispatchers.IO) {
            // The flag is written only after createDemoDocument returns. That method catches its
            // own exceptions, so a failed attempt still sets the flag and is not retried on later
            // launches.
            if (!prefs.getBoolean("demo_v3_created", false)) {
                createDemoDocument(application)
                prefs.edit().putBoolean("demo_v3_created", true).apply()
            }
        }
    }

    // Documents flow, shared while subscribed
    val documents: StateFlow<List<Document>> = repository.allDocuments
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = emptyList()
        )

    /**
     * Uses the fixed names demo_scan.pdf and demo_thumb.jpg, so a repeat run overwrites the same
     * files. Any exception is printed and skips the remaining steps, including the database
     * insert, which runs last.
     */
    private suspend fun createDemoDocument(context: Context) {
        try {
            val pdfFile = File(context.filesDir, "demo_scan.pdf")
            val pdfDoc = PdfDocument()

            // Create an A4 portrait page
            val pageWidth = 595
            val pageHeight = 842
            // Sizes are in PDF points of 1/72 inch, and this is page number 1.
            val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create()
            val page = pdfDoc.startPage(pageInfo)
            val canvas = page.canvas

            // Background fill with light paper color
            val bgPaint = Paint().apply { color = 0xFFF5F5F5.toInt() }
            canvas.drawRect(0f, 0f, pageWidth.toFloat(), pageHeight.toFloat(), bgPaint)

            // Draw blue header
            val headerPaint = Paint().apply { color = 0xFF4285F4.toInt() }
            // The header band covers the top 150 units. The title baseline at 90 falls inside it,
            // and the body text starts lower at 200.
            canvas.drawRect(0f, 0f, pageWidth.toFloat(), 150f, headerPaint)

            // Draw Welcome Title
            val paint = android.text.TextPaint().apply {
                color = android.graphics.Color.WHITE
                textSize = 36f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                isAntiAlias = true
            }
            canvas.drawText("Welcome to Antify Scan!", 50f, 90f, paint)

            // Draw first-install instructions text paragraph
            val bodyPaint = android.text.TextPaint().apply {
                color = 0xFF444444.toInt()
                textSize = 18f
                typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
                isAntiAlias = true
            }

            val infoText = 
                "Thank you for installing Antify Scan!\n\n" +
                "Antify Scan is your lightweight, offline-first personal document manager. Here is what you can do:\n\n" +
                "• Auto-Capture Scanner: Tap the '+' button to scan physical documents. It auto-detects edges just like Google Drive!\n\n" +
                "• PDF Writer: Use the manual writer to draft notes, choose paper colors, and insert images from your gallery.\n\n" +
                "• Seamless Sync: Connect your Google account in Settings to securely backup documents straight to your personal Google Drive.\n\n" +
                "• Offline Access: Everything is stored locally on your device, ensuring fast, private access anytime.\n\n" +
                "Enjoy your clean and organized digital workspace!"

            // Use StaticLayout to handle word wrapping automatically
            val staticLayout = StaticLayout.Builder.obtain(infoText, 0, infoText.length, bodyPaint, pageWidth - 100)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0f, 1.3f)
                .build()

            // StaticLayout always draws at the canvas origin, so the origin is moved first. Its
            // width was pageWidth - 100 = 495, so an x offset of 50 leaves 50-unit margins on both
            // sides. The reverse translate puts the origin back at the page corner.
            canvas.translate(50f, 200f) // Positions text block below header
            staticLayout.draw(canvas)
            canvas.translate(-50f, -200f)

            pdfDoc.finishPage(page)
            // writeTo is called after finishPage, and the file is complete and written before
            // PdfRenderer reopens it below.
            FileOutputStream(pdfFile).use { pdfDoc.writeTo(it) }
            pdfDoc.close()

            // Rasterize first page into a thumbnail preview
            val thumbFile = File(context.filesDir, "demo_thumb.jpg")
            // The thumbnail comes from the saved file rather than from the in-memory page, so it
            // shows what the written PDF contains.
            val pfd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)
            val renderer = PdfRenderer(pfd)
            val renderPage = renderer.openPage(0)

            val thumbWidth = 400
            // Example: 400 / 595 ≈ 0.672, so an 842-unit page gives a 400×566 thumbnail.
            val scale = thumbWidth.toFloat() / renderPage.width
            val thumbHeight = (renderPage.height * scale).toInt()

            val thumbBitmap = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888)
            val thumbCanvas = Canvas(thumbBitmap)
            // JPEG has no alpha channel, so the bitmap is filled white first to give any
            // transparent page areas a set background before render draws over it.
            thumbCanvas.drawColor(android.graphics.Color.WHITE)
            renderPage.render(thumbBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

            val out = FileOutputStream(thumbFile)
            thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            out.close()

            renderPage.close()
            renderer.close()

            // Register in database
            repository.insert(
                Document(
                    name = "Welcome to Antify Scan",
                    pdfPath = pdfFile.absolutePath,
                    thumbnailPath = thumbFile.absolutePath
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Updates the flow first so that collectors restyle at once, while apply() writes the
     * preference in the background.
     */
    fun toggleDarkMode() {
        val newValue = !_isDarkMode.value
        _isDarkMode.value = newValue
        prefs.edit().putBoolean("dark_mode", newValue).apply()
    }

    /**
     * Null signs the user out by clearing the user, the stored email and the helper, so
     * syncAllDocumentsToDrive returns at once until the next sign-in.
     */
    fun setSignedInAccount(email: String?) {
        if (email != null) {
            _signedInUser.value = email
            prefs.edit().putString("signed_in_email", email).apply()
            driveHelper = DriveServiceHelper(getApplication(), email)
        } else {
            _signedInUser.value = null
            prefs.edit().remove("signed_in_email").apply()
            driveHelper = null
        }
    }

    /**
     * With no helper it returns before launching anything, so onComplete is never invoked and
     * isSyncing stays false.
     */
    fun syncAllDocumentsToDrive(onComplete: ((Int) -> Unit)? = null) {
        val helper = driveHelper ?: return
        viewModelScope.launch {
            _isSyncing.value = true
            var count = 0
            // first() takes a single snapshot of the list, so documents added while the loop runs
            // wait for the next call.
            val unsynced = repository.allDocuments.first().filter { !it.isSynced }
            for (doc in unsynced) {
                val fileId = helper.uploadFile(doc.name + ".pdf", doc.pdfPath)
                // A null file id leaves the document unsynced and uncounted, so it is tried again
                // on the next call. For example, five unsynced documents with one failed upload
                // report 4.
                if (fileId != null) {
                    // copy keeps the id, paths and name and changes only the sync fields.
                    repository.update(doc.copy(isSynced = true, driveFileId = fileId))
                    count++
                }
            }
            _isSyncing.value = false
            onComplete?.invoke(count)
        }
    }

    /**
     * Draws a single A4 page with the picked images stacked at the top and the text below them,
     * and nothing here starts a second page. Like the demo path, it renders a thumbnail from the
     * saved file and then inserts the row. Any exception outside the per-image loop is printed,
     * and no row is inserted.
     */
    fun createManualPdf(
        title: String,
        text: String,
        pageColor: Int,
        fontIndex: Int,
        images: List<Uri>,
        context: Context
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val pdfFileName = "${UUID.randomUUID()}.pdf"
                val pdfFile = File(context.filesDir, pdfFileName)

                // 1. Build PDF layout using StaticLayout
                val pdfDoc = PdfDocument()
                val pageWidth = 595 // A4 Width
                val pageHeight = 842 // A4 Height
                val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create()
                val page = pdfDoc.startPage(pageInfo)
                val canvas = page.canvas

                // Paint chosen page color
                canvas.drawColor(pageColor)

                var currentY = 50f
                val margin = 50f
                // 595 - 2 × 50 = 495 units of usable width.
                val contentWidth = pageInfo.pageWidth - 2f * margin

                // Draw images first at the top
                for (uri in images) {
                    try {
                        val originalBitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
                        // Each image is scaled to the content width with its aspect ratio kept. A
                        // 1200×900 image gets scale 495/1200 = 0.4125 and height 371, so with
                        // currentY at 50 the next item starts at 50 + 371 + 20 = 441.
                        val scale = contentWidth / originalBitmap.width
                        val scaledHeight = (originalBitmap.height * scale).toInt()
                        val scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, contentWidth.toInt(), scaledHeight, true)

                        canvas.drawBitmap(scaledBitmap, margin, currentY, null)
                        currentY += scaledHeight + 20f
                    } catch (e: Exception) {
                        // An image that fails to load is skipped and leaves currentY unchanged, so
                        // the items after it move up.
                        e.printStackTrace()
                    }
                }

                // Draw typed text block below images using StaticLayout with the selected font family
                if (text.isNotBlank()) {
                    val fonts = listOf(Typeface.DEFAULT, Typeface.SERIF, Typeface.MONOSPACE)
                    val textPaint = android.text.TextPaint().apply {
                        // Only the five listed ARGB values get black text. For example,
                        // Color.WHITE gives black text, while any value not in the list, such as
                        // Color.BLACK, gives white text.
                        color = when (pageColor) {
                            // Light backgrounds -> Text color BLACK
                            -1838339, -1509911, -203540, -1596, android.graphics.Color.WHITE -> android.graphics.Color.BLACK
                            // Everything else -> Text color WHITE for contrast
                            else -> android.graphics.Color.WHITE
                        }
                        textSize = 16f
                        // An index of 0, 1 or 2 picks DEFAULT, SERIF or MONOSPACE, and any other
                        // index, such as -1 or 3, falls back to DEFAULT.
                        typeface = if (fontIndex in fonts.indices) fonts[fontIndex] else Typeface.DEFAULT
                    }

                    val staticLayout = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, contentWidth.toInt())
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setLineSpacing(0f, 1.2f)
                        .build()

                    // Moves the origin to the left margin just below the last image, or to 50 when
                    // there are no images, because StaticLayout draws at the origin. The reverse
                    // translate restores the page origin afterwards.
                    canvas.translate(margin, currentY) // Positions text block below images
                    staticLayout.draw(canvas)
                    canvas.translate(-margin, -currentY)
                }

                pdfDoc.finishPage(page)

                // 2. Save PDF file
                FileOutputStream(pdfFile).use { pdfDoc.writeTo(it) }
                pdfDoc.close()

                // 3. Render thumbnail preview bitmap from PDF file
                val thumbnailFileName = "${UUID.randomUUID()}.jpg"
                val thumbFile = File(context.filesDir, thumbnailFileName)

                val pfd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)
                val renderer = PdfRenderer(pfd)
                val renderPage = renderer.openPage(0)

                val thumbWidth = 400
                val scale = thumbWidth.toFloat() / renderPage.width
                val thumbHeight = (renderPage.height * scale).toInt()

                val thumbBitmap = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888)
                val thumbCanvas = Canvas(thumbBitmap)
                thumbCanvas.drawColor(android.graphics.Color.WHITE)
                renderPage.render(thumbBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

                val out = FileOutputStream(thumbFile)
                thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                out.close()

                renderPage.close()
                renderer.close()

                // 4. Save to DB
                repository.insert(
                    Document(
                        name = title,
                        pdfPath = pdfFile.absolutePath,
                        thumbnailPath = thumbFile.absolutePath
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Both copies get random UUID names, so repeated saves never share a path. A row is inserted
     * only when both copies return a file.
     */
    fun saveDocument(name: String, pdfUri: Uri, thumbnailUri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            val context = getApplication<Application>().applicationContext
            
            // Copy files from URI to the app's internal storage
            val pdfFile = copyUriToFile(context, pdfUri, "${UUID.randomUUID()}.pdf")
            val thumbFile = copyUriToFile(context, thumbnailUri, "${UUID.randomUUID()}.jpg")

            if (pdfFile != null && thumbFile != null) {
                repository.insert(
                    Document(
                        name = name,
                        pdfPath = pdfFile.absolutePath,
                        thumbnailPath = thumbFile.absolutePath
                    )
                )
            }
        }
    }

    /**
     * copy keeps the id and both file paths, so only the stored name changes and the files on disk
     * keep their names.
     */
    fun renameDocument(document: Document, newName: String) {
        viewModelScope.launch {
            repository.update(document.copy(name = newName))
        }
    }

    /**
     * Both files are removed before the row is deleted. File.delete returns false for a file that
     * is already gone, and that result is ignored, so the row is still deleted.
     */
    fun deleteDocument(document: Document) {
        viewModelScope.launch {
            // Delete local PDF and thumbnail from storage
            File(document.pdfPath).delete()
            File(document.thumbnailPath).delete()
            
            // Delete from database
            repository.deleteById(document.id)
        }
    }

    /**
     * Copies the URI's content into filesDir under fileName and returns null if the URI gives no
     * stream or any step throws.
     */
    private fun copyUriToFile(context: Context, uri: Uri, fileName: String): File? {
        return try {
            val inputStream = context.contentResolver.openInputStream(uri) ?: return null
            val file = File(context.filesDir, fileName)
            // FileOutputStream truncates any existing file with this name, so a repeated name
            // overwrites it.
            val outputStream = FileOutputStream(file)
            inputStream.copyTo(outputStream)
            inputStream.close()
            outputStream.close()
            file
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
