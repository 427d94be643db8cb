/*
 * Exports the computed drawings and the debug log into a temporary folder, served by a stub
 * documents provider, and answers the folder picker with that folder's tree Uri. calcola adds two
 * shapes and computes the result. The second shape, with one type per plane, yields a second
 * drawing, so each export writes two files. The tests check the DXF sections and layer, that a
 * repeat export replaces the files, the size of the binary STL, and that saving the log remembers
 * the folder and its write permission.
 */
package it.dortalin.scomparti

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.CartellaDocumenti
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class EsportaTest : ProvaApp() {
    @get:Rule val cartella = TemporaryFolder()

    // The host's part: the documents provider behind the folder picker.
    @Before fun registraprovider() {
        // Registered under the same authority that albero uses, so a picked tree Uri resolves to
        // the temporary folder.
        Robolectric.setupContentProvider(CartellaDocumenti::class.java, "stubs.documenti")
    }

    private val albero get() = DocumentsContract.buildTreeDocumentUri("stubs.documenti", cartella.root.path)

    private fun calcola() {
        gloforme.add(Forma(1, "Pennarello", glotiporettangolo, 100.0, 20.0))
        gloforme.add(Forma(2, "Gomma", glotipoquadrato, 30.0, 30.0, untipoperpiano = true))
        scheda("Risultato")
        clic("Calcola disegni")
        aspetta { gloris != null }
        assertEquals(2, gloris!!.disegni.size)
    }

    // Presses the button and picks the folder; gives the folder the picker was opened at.
    private fun esporta(bottone: String): Uri? {
        var iniziale: Uri? = null
        // Clearing the message first makes the wait below see this export's result rather than an
        // earlier one.
        glomessaggio = ""
        clic(bottone)
        // The picker intent carries its starting folder as EXTRA_INITIAL_URI: null on the first
        // export, and the remembered tree afterwards.
        rispondi(Intent().setData(albero)) { iniziale = it.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri::class.java) }
        aspetta { glomessaggio.startsWith("Esportati") }
        return iniziale
    }

    private fun nomi() = cartella.root.list()!!.sorted()

    @Test
    fun esportaDxfUnFilePerDisegnoESostituisce() {
        calcola()
        assertNull(esporta("Esporta DXF"))
        assertEquals("Esportati 2 file.", glomessaggio)
        assertEquals(listOf("disegno1_DortaLinScomparti.dxf", "disegno2_DortaLinScomparti.dxf"), nomi())
        val testo = File(cartella.root, "disegno1_DortaLinScomparti.dxf").readText()
        for (sezione in listOf("HEADER", "TABLES", "ENTITIES")) assertTrue(testo.contains("  2\n$sezione\n"))
        assertTrue(testo.endsWith("  0\nEOF\n"))
        assertTrue(testo.contains("  2\nLAYER\n 70\n4\n"))
        assertTrue(testo.contains("LINE\n  8\nSCOMPARTI\n"))
        // The folder is remembered, and a second export replaces the files.
        assertEquals(albero, esporta("Esporta DXF"))
        assertEquals(listOf("disegno1_DortaLinScomparti.dxf", "disegno2_DortaLinScomparti.dxf"), nomi())
    }

    @Test
    fun esportaStlBinario() {
        calcola()
        esporta("Esporta STL")
        assertEquals("Esportati 2 file.", glomessaggio)
        val d = gloris!!.disegni[0]
        val scatole = d.pareti.size + d.pavimento.size
        val dati = File(cartella.root, "disegno1_DortaLinScomparti.stl").readBytes()
        // Binary STL has an 80-byte header, a 4-byte triangle count, then 50 bytes per triangle.
        // At 12 triangles per box that is 600 bytes per box, so two boxes take 84 + 1200 = 1284
        // bytes.
        assertEquals(84 + 600 * scatole, dati.size)
        assertEquals(12 * scatole, ByteBuffer.wrap(dati, 80, 4).order(ByteOrder.LITTLE_ENDIAN).int)
    }

    @Test
    fun salvaLogSuCartella() {
        // After this first long press, the local log holds the entry checked below.
        pressionelunga()
        val locale = File(regola.activity.filesDir, glonomefilelog)
        assertTrue(locale.readText().contains("attiva log debug"))
        pressionelunga()
        regola.onNodeWithText("Salva su cartella...").performClick()
        rispondi(Intent().setData(albero))
        assertEquals("Log salvato nella cartella scelta.", ShadowToast.getTextOfLatestToast())
        assertTrue(File(cartella.root, glonomefilelog).readText().contains("attiva log debug"))
        // The local log starts again from the save's own entry.
        assertTrue(!locale.readText().contains("attiva log debug"))
        // The remembered folder keeps its write permission: no picker the second time.
        pressionelunga()
        regola.onNodeWithText("Salva su cartella...").performClick()
        // No activity started for a result means the folder picker was not opened again.
        assertNull(shadowOf(regola.activity).nextStartedActivityForResult)
        assertEquals(2, nomi().size)
    }
}
