/*
 * Wraps a Drive v3 client for one account. The constructor builds an OAuth credential limited to
 * the drive.file scope, which reaches only files this app creates, and a client over that
 * credential; uploadFile then sends one PDF on the IO dispatcher. Building the helper makes no
 * request, and a token is fetched only when a request runs.
 */
package com.example.data

import android.accounts.Account
import android.content.Context

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.http.FileContent
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uploads files to the signed-in account's Google Drive. The system property drive.rootUrl
 * points the client at another Drive server.
 */
class DriveServiceHelper(context: Context, email: String) {

    private val drive: Drive

    init {
        val credential = GoogleAccountCredential.usingOAuth2(context, listOf(DriveScopes.DRIVE_FILE))
        // The com.google account type makes the credential ask the device's Google accounts for
        // this address's token.
        credential.selectedAccount = Account(email, "com.google")
        drive = Drive.Builder(NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
            .setRootUrl(System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL))
            .build()
    }

    /** Uploads the PDF at filePath under fileName and returns its Drive file id, or null on failure. */
    suspend fun uploadFile(fileName: String, filePath: String): String? = withContext(Dispatchers.IO) {
        try {
            val metadata = com.google.api.services.drive.model.File()
                .setName(fileName)
                .setMimeType("application/pdf")
            val content = FileContent("application/pdf", java.io.File(filePath))
            drive.files().create(metadata, content).setFields("id").execute().id
        } catch (e: Exception) {
            // Any failure, such as no network, a refused token or a missing file, ends here and
            // the caller gets null.
            e.printStackTrace()
            null
        }
    }
}
