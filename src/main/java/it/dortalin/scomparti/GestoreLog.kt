/*
 * Keeps a JSON-array log file in app storage, switched on by a preference flag. Each write reads
 * the whole array, appends an entry tagged with a session timestamp, trims it with ruotafnz and
 * replaces the file through a .tmp rename. An unreadable file is copied aside as the damaged copy
 * and the log restarts empty. Sharing and saving use the main file or, if it is missing, the
 * damaged copy, while deletion removes both. Errors are swallowed, giving false where a result is
 * expected.
 */
package it.dortalin.scomparti

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// ---- GESTIONE FILE LOG: scrittura, rotazione, condivisione, eliminazione, salvataggio in cartella ----
object GestoreLog {

    private fun percorsofnz(c: Context) = File(c.filesDir, glonomefilelog)
    private fun percorsodanneggiatofnz(c: Context) = File(c.filesDir, glonomefilelogdanneggiato)

    /**
     * The main file takes precedence; the damaged copy is used only when the main one is absent.
     */
    private fun fileattivofnz(c: Context): File? = when {
        percorsofnz(c).exists() -> percorsofnz(c)
        percorsodanneggiatofnz(c).exists() -> percorsodanneggiatofnz(c)
        else -> null
    }

    fun fileesistefnz(c: Context) = fileattivofnz(c) != null
    /**
     * This is true only when the damaged copy exists and the main log does not.
     */
    fun contenutodanneggiatofnz(c: Context) = !percorsofnz(c).exists() && percorsodanneggiatofnz(c).exists()

    fun logattivofnz(c: Context): Boolean =
        c.getSharedPreferences(glonomepreferenze, Context.MODE_PRIVATE).getBoolean("log_attivo", false)
    fun impostalogattivofnz(c: Context, attivo: Boolean) =
        c.getSharedPreferences(glonomepreferenze, Context.MODE_PRIVATE).edit().putBoolean("log_attivo", attivo).apply()

    /**
     * The session is set on first use and then shared by every entry written while this object
     * lives.
     */
    private var sessione: String? = null
    /**
     * Local time to the second with no zone, so entries in the same second get equal timestamps.
     */
    private val formatodataora = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ITALY)

    private fun sessionefnz(): String {
        val s = sessione
        if (s != null) return s
        val nuova = formatodataora.format(Date())
        sessione = nuova
        return nuova
    }

    // Aggiunge una voce; se il file non si legge lo copia come danneggiato e riparte da vuoto
    fun scrivilogfnz(c: Context, dove: String, azione: String, esito: String, dettaglio: String) {
        // When logging is disabled nothing is read or written.
        if (!logattivofnz(c)) return
        try {
            val voce = JSONObject().apply {
                put("data_ora", formatodataora.format(Date()))
                put("sessione", sessionefnz())
                put("versione", gloversione)
                put("dove", dove)
                put("azione", azione)
                put("esito", esito)
                put("dettaglio", dettaglio)
            }
            val f = percorsofnz(c)
            var arr = JSONArray()
            if (f.exists()) {
                // On a parse failure the bad file overwrites any earlier damaged copy and the new
                // array starts empty, so the old entries leave the main log.
                arr = try { JSONArray(f.readText()) } catch (e: Exception) {
                    try { f.copyTo(percorsodanneggiatofnz(c), true) } catch (e2: Exception) {}
                    JSONArray()
                }
            }
            arr.put(voce)
            // The full text goes to the temporary file first; the main file is touched only by the
            // rename.
            val nuovo = File(f.parentFile, glonomefilelog + ".tmp")
            nuovo.writeText(ruotafnz(arr).toString())
            nuovo.renameTo(f)
        } catch (e: Exception) {
            // mai crashare per un log
        }
    }

    // Oltre il tetto tiene le voci più recenti e tutte quelle ERRORE o WARN
    private fun ruotafnz(arr: JSONArray): JSONArray {
        if (arr.length() <= glomassimovocilog) return arr
        // Example: with a cap of 100 and 105 entries, tagliati is 5, so indexes 0–4 survive only
        // as ERRORE or WARN, and the result can stay above the cap.
        val tagliati = arr.length() - glomassimovocilog
        val nuovo = JSONArray()
        for (i in 0 until arr.length()) {
            val v = arr.getJSONObject(i)
            val esito = v.optString("esito")
            val importante = esito == "ERRORE" || esito == "WARN"
            if (i >= tagliati || importante) nuovo.put(v)
        }
        return nuovo
    }

    // Cattura un crash non gestito e lo logga come errore, poi passa al gestore precedente
    fun installacrashhandlerfnz(c: Context) {
        val app = c.applicationContext
        val precedente = Thread.getDefaultUncaughtExceptionHandler()
        // The new handler logs first and then delegates to the previous one, keeping the usual
        // crash behaviour; the entry is written only if logging is on.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                // The stack trace is cut to 4000 characters.
                scrivilogfnz(app, "crash_handler", "eccezione non gestita", "ERRORE",
                    e.stackTraceToString().take(4000))
            } catch (ignored: Exception) {}
            precedente?.uncaughtException(t, e)
        }
    }

    // Condivide il file di log attivo
    fun condividifnz(c: Context): Boolean {
        val f = fileattivofnz(c) ?: return false
        return try {
            // This requires a FileProvider registered under the package name plus ".fileprovider".
            val uri = FileProvider.getUriForFile(c, c.packageName + ".fileprovider", f)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "application/json"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(intent, "Condividi log")
            // NEW_TASK lets the chooser start from a Context that is not an activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            c.startActivity(chooser)
            true
        } catch (e: Exception) { false }
    }

    fun eliminafnz(c: Context) {
        try { percorsofnz(c).delete() } catch (e: Exception) {}
        try { percorsodanneggiatofnz(c).delete() } catch (e: Exception) {}
    }

    // Cartella scelta per i salvataggi: Uri SAF memorizzato nelle preferenze
    fun impostapercorsosalvataggiofnz(c: Context, uristring: String) =
        c.getSharedPreferences(glonomepreferenze, Context.MODE_PRIVATE).edit().putString("log_save_path", uristring).apply()

    // Restituisce l'Uri della cartella solo se ha un permesso persistito di scrittura
    fun percorsosalvataggiovalidofnz(c: Context): Uri? {
        val sp = c.getSharedPreferences(glonomepreferenze, Context.MODE_PRIVATE)
        val salvato = sp.getString("log_save_path", "") ?: ""
        // An empty value means no folder has been chosen.
        if (salvato.isEmpty()) return null
        val uri = Uri.parse(salvato)
        val permessi = c.contentResolver.persistedUriPermissions
        // Null is returned when the permission was revoked or never persisted.
        return if (permessi.any { it.uri == uri && it.isWritePermission }) uri else null
    }

    // Copia il file di log nella cartella scelta
    fun salvainsaffnz(c: Context, cartella: Uri): Boolean {
        val f = fileattivofnz(c) ?: return false
        return try {
            // cartella must be a tree Uri; the new document is created as a child of the tree's
            // root document.
            val treeDocId = DocumentsContract.getTreeDocumentId(cartella)
            val dirUri = DocumentsContract.buildDocumentUriUsingTree(cartella, treeDocId)
            val nuovoUri = DocumentsContract.createDocument(
                c.contentResolver, dirUri, "application/json", f.name
            ) ?: return false
            val out = c.contentResolver.openOutputStream(nuovoUri) ?: return false
            // Both streams are closed after the byte copy, even on failure.
            out.use { o -> FileInputStream(f).use { it.copyTo(o) } }
            true
        } catch (e: Exception) { false }
    }
}
