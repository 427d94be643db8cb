// Stand-in for the system's documents provider behind the Storage Access Framework, which the
// device supplies and Robolectric does not: a provider over folders on disk that answers what the
// app's DocumentsContract calls send (children of a folder, create, delete, open for writing).
// A document's id is its absolute path; the tests register it and answer the folder picker.
// (A DocumentsProvider subclass can't serve here: Robolectric queries through the pre-Android-O
// form, which DocumentsProvider refuses.)
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File

class CartellaDocumenti : ContentProvider() {
    override fun onCreate() = true

    private fun file(uri: Uri) = File(DocumentsContract.getDocumentId(uri))

    // The children of a folder.
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val colonne = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)
        val cursore = MatrixCursor(colonne)
        for (f in file(uri).listFiles() ?: emptyArray()) cursore.addRow(colonne.map {
            when (it) {
                Document.COLUMN_DOCUMENT_ID -> f.path
                Document.COLUMN_DISPLAY_NAME -> f.name
                else -> null
            }
        })
        return cursore
    }

    // DocumentsContract.createDocument and deleteDocument; the document's uri comes as "uri".
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val uri = extras!!.getParcelable("uri", Uri::class.java)!!
        when (method) {
            "android:createDocument" -> {
                // Like a real provider, a name already taken gets a " (n)" suffix.
                val nome = extras.getString(Document.COLUMN_DISPLAY_NAME)!!
                var f = File(file(uri), nome)
                var n = 1
                while (f.exists()) f = File(file(uri), "${nome.substringBeforeLast('.')} (${n++}).${f.extension}")
                f.createNewFile()
                return Bundle().apply { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, f.path)) }
            }
            "android:deleteDocument" -> file(uri).delete()
        }
        return null
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
