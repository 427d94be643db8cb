/*
 * Checks the debug log as a user reaches it and as the app writes it. Long presses on the footer
 * turn logging on, open the save dialog or react to a damaged or missing file. Direct calls to
 * logfnz and to the default uncaught-exception handler test how old entries are dropped and how
 * crashes are written. Each check reads the log file from the activity's files folder as a JSON
 * array of objects.
 */
package it.dortalin.scomparti

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class LogTest : ProvaApp() {
    /**
     * A getter, so each read resolves against the files folder of the activity the current test
     * started.
     */
    private val locale get() = File(regola.activity.filesDir, glonomefilelog)

    /**
     * Parses the whole file on every call; a missing file or text that is not a JSON array makes
     * the test throw.
     */
    private fun voci() = JSONArray(locale.readText()).let { a -> List(a.length()) { a.getJSONObject(it) } }

    private fun premi(testo: String) = regola.onNodeWithText(testo).performClick()

    @Test
    fun logDiDebugEDialogo() {
        // With logging off, the first long press turns it on and writes exactly one entry.
        pressionelunga()
        // Checks both the global flag and the value GestoreLog reports for the activity, so the
        // two must agree.
        assertTrue(glologattivo && GestoreLog.logattivofnz(regola.activity))
        assertEquals("attiva log debug", voci().single().getString("azione"))
        pressionelunga()
        regola.onNodeWithText("Salvataggio log").assertExists()
        premi("Annulla")
        regola.onNodeWithText("Salvataggio log").assertDoesNotExist()
        pressionelunga()
        premi("Ferma")
        premi("Condividi")
        // Robolectric records started activities; this takes the chooser that Condividi launched.
        val scelta = shadowOf(regola.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, scelta.action)
        val invio = scelta.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, invio.action)
        assertEquals("content://it.dortalin.scomparti.fileprovider/log/log_scomparti.json",
            invio.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())
        // Ferma after a good action turns the log off.
        assertFalse(glologattivo || GestoreLog.logattivofnz(regola.activity))
    }

    @Test
    fun logDanneggiatoESenzaFile() {
        pressionelunga()
        // After the move, the next press finds only the file under the damaged-log name, and the
        // warning text is expected.
        locale.renameTo(File(regola.activity.filesDir, glonomefilelogdanneggiato))
        pressionelunga()
        regola.onNodeWithText("Attenzione: il log risulta danneggiato", substring = true).assertExists()
        premi("Annulla")
        // With the log on and no file, a press turns the log off.
        GestoreLog.eliminafnz(regola.activity)
        pressionelunga()
        assertFalse(glologattivo)
        regola.onNodeWithText("Salvataggio log").assertDoesNotExist()
    }

    @Test
    fun rotazioneTieneLeUltimeEGliErrori() {
        // The log is switched on directly, so no entry is written for turning it on and the list
        // below holds only these writes.
        GestoreLog.impostalogattivofnz(regola.activity, true)
        val tetto = glomassimovocilog
        // The limit is lowered to 5. The try/finally puts the global back so that later tests see
        // the default limit.
        glomassimovocilog = 5
        try {
            for ((azione, esito) in listOf("w1" to "WARN", "o1" to "OK", "e1" to "ERRORE", "o2" to "OK", "o3" to "OK",
                "o4" to "OK", "o5" to "OK", "o6" to "OK")) logfnz("prova", azione, esito, "")
        } finally {
            glomassimovocilog = tetto
        }
        // Eight entries were written and seven remain: the five newest (o2 to o6) plus the older
        // WARN and ERRORE. Only o1, an older OK entry, is dropped.
        assertEquals(listOf("w1", "e1", "o2", "o3", "o4", "o5", "o6"), voci().map { it.getString("azione") })
    }

    @Test
    fun crashScrittoComeErroreEPassato() {
        GestoreLog.impostalogattivofnz(regola.activity, true)
        val originale = Thread.getDefaultUncaughtExceptionHandler()
        var passato: Throwable? = null
        // A recorder that stands for the handler the app should find and chain to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passato = e }
        try {
            // The app installs its handler in front of the one it finds.
            regola.activity.application.onCreate()
            val guasto = IllegalStateException("guasto di prova")
            // Calls whatever handler is default now, which is the one the app installed. The next
            // line proves it passed on the same throwable.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), guasto)
            assertSame(guasto, passato)
            val voce = voci().last()
            assertEquals("ERRORE", voce.getString("esito"))
            assertTrue(voce.getString("dettaglio").contains("guasto di prova"))
        } finally {
            // Restores the process-wide handler even if an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(originale)
        }
    }
}
