// Stand-in for the system's documents provider behind the Storage Access Framework, which the
// device supplies and Robolectric does not: a DocumentsProvider over folders on disk, with only
// what the app's DocumentsContract calls need (children of a folder, create, delete, open).
// A document's id is its absolute path; the tests register it and answer the folder picker.
package stubs

import android.database.Cursor
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import java.io.File

class CartellaDocumenti : DocumentsProvider() {
    override fun onCreate() = true

    override fun queryRoots(projection: Array<String>?): Cursor = MatrixCursor(projection ?: arrayOf(Root.COLUMN_ROOT_ID))

    override fun queryDocument(documentId: String, projection: Array<String>?) = righe(projection, listOf(File(documentId)))

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<String>?, sortOrder: String?) =
        righe(projection, File(parentDocumentId).listFiles()?.toList() ?: emptyList())

    // Like a real provider, a name already taken gets a " (n)" suffix.
    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        var f = File(parentDocumentId, displayName)
        var n = 1
        while (f.exists()) f = File(parentDocumentId, "${displayName.substringBeforeLast('.')} (${n++}).${f.extension}")
        f.createNewFile()
        return f.path
    }

    override fun deleteDocument(documentId: String) {
        File(documentId).delete()
    }

    override fun isChildDocument(parentDocumentId: String, documentId: String) = documentId.startsWith("$parentDocumentId/")

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(documentId), ParcelFileDescriptor.parseMode(mode))

    private fun righe(projection: Array<String>?, file: List<File>): Cursor {
        val colonne = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE)
        val cursore = MatrixCursor(colonne)
        for (f in file) cursore.addRow(colonne.map {
            when (it) {
                Document.COLUMN_DOCUMENT_ID -> f.path
                Document.COLUMN_DISPLAY_NAME -> f.name
                Document.COLUMN_MIME_TYPE -> if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
                else -> null
            }
        })
        return cursore
    }
}
