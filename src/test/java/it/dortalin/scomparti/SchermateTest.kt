/*
 * Drives the app's screens through Compose test actions and checks the globals they write. It
 * covers the manual dialog, the logo link, the shape editor with its range checks, the border
 * drawn on the space preview, the planes tab and the calculation result. campo types into a field
 * found by its label, and scegli opens a menu found by its current text and picks an option. Some
 * tests fill gloforme directly before changing tab, so those screens start from known shapes.
 */
package it.dortalin.scomparti

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class SchermateTest : ProvaApp() {
    /**
     * Replaces the field's whole text. The label must match exactly one node, or onNodeWithText
     * fails.
     */
    private fun campo(etichetta: String, testo: String) = regola.onNodeWithText(etichetta).performTextReplacement(testo)

    private fun scegli(attuale: String, nuova: String) {
        // The first match is taken because the current value can show on several rows, as with
        // "libera" in pianiEParametri. It is scrolled into view before the click.
        regola.onAllNodesWithText(attuale)[0].performScrollTo().performClick()
        regola.onNodeWithText(nuova).performClick()
    }

    @Test
    fun manualeSiApreESiChiude() {
        regola.onNodeWithText("?").performClick()
        regola.onNodeWithText("Manuale").assertExists()
        clic("Consigli per la foto")
        regola.onNodeWithText("Usa luce uniforme", substring = true).assertExists()
        clic("Consigli per la foto")
        regola.onNodeWithText("Usa luce uniforme", substring = true).assertDoesNotExist()
        clic("Chiudi")
        regola.onNodeWithText("Manuale").assertDoesNotExist()
        regola.onNodeWithText("?").performClick()
        regola.onNodeWithText("Manuale").assertExists()
        // The back dispatcher is called on the UI thread; the back press must close the manual
        // like Chiudi.
        regola.runOnUiThread { (regola.activity as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
        regola.onNodeWithText("Manuale").assertDoesNotExist()
        regola.onNodeWithText("Scatta foto").assertExists()
    }

    @Test
    fun logoApreIlSito() {
        regola.onNodeWithContentDescription("Logo Lumo").performClick()
        val avviata = shadowOf(regola.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, avviata.action)
        assertEquals(glourlsito, avviata.dataString)
    }

    @Test
    fun formeAMano() {
        clic("Aggiungi forma")
        campo("Nome", "Matita")
        scegli("Rettangolo", "Cerchio")
        campo("Diametro (mm)", "35")
        // A circle's diameter fills both size fields, so 35 appears twice.
        assertEquals(Forma(1, "Matita", glotipocerchio, 35.0, 35.0), gloforme[0])
        // Out of range: flagged, then clamped when the field loses focus.
        campo("Diametro (mm)", "5000")
        regola.onNodeWithText("Inserisci un valore tra 1 e 1000").assertExists()
        // Clicking another field takes focus away from the diameter, which is what applies the
        // clamp.
        regola.onNodeWithText("Nome").performClick()
        assertEquals("Diametro (mm): valore corretto a 1000.", glomessaggio)
        // The 5000 typed above becomes 1000, the top of the 1 to 1000 range.
        assertEquals(1000.0, gloforme[0].altezza, 0.0)
        // Unreadable: the last good value comes back.
        campo("Diametro (mm)", ",")
        regola.onNodeWithText("Nome").performClick()
        // The message is the same as before and the value stays at 1000, because "," can't be read
        // as a number.
        assertEquals("Diametro (mm): valore corretto a 1000.", glomessaggio)
        scegli("Cerchio", "Rettangolo")
        // A comma works as the decimal mark: "12,5" is stored as 12.5.
        campo("Larghezza (mm)", "12,5")
        campo("Minimo (0 = non indicato)", "4")
        campo("Fisso per disegno (0 = libero)", "2")
        regola.onNodeWithText("Con un numero fisso il minimo non viene usato.").assertExists()
        regola.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        regola.onAllNodes(isToggleable())[1].performScrollTo().performClick().assertIsOn()
        // The clamped 1000 survives the switch from circle to rectangle. Both switches clicked
        // above end up on.
        assertEquals(Forma(1, "Matita", glotiporettangolo, 1000.0, 12.5, minimo = 4, fisso = 2,
            untipoperpiano = true, pareteinterna = true), gloforme[0])
        clic("Elimina forma")
        assertTrue(gloforme.isEmpty())
    }

    @Test
    @Config(qualifiers = "w400dp-h1000dp")
    fun bordoDelloSpazio() {
        scheda("Spazio")
        regola.onNode(isToggleable()).performClick()
        // The preview (300 x 200 mm, 12 dp from each side) lies 8 dp below these buttons, whose
        // 48 dp touch target reaches 4 dp below their bounds.
        val sopra = regola.onNodeWithText("Annulla ultimo punto").fetchSemanticsNode().boundsInRoot.bottom
        val densita = regola.activity.resources.displayMetrics.density
        // Pixels per millimetre: the root width less 12 dp on each side, over 300 mm. For example,
        // at density 1 on a 400 px root, (400 - 24) / 300 is about 1.253.
        val fattore = (regola.onRoot().fetchSemanticsNode().size.width - 24 * densita) / 300f
        // Maps a point in millimetres to a root-relative tap. The origin is 12 dp from the left
        // and 12 dp below the button bottom, that is the 4 dp touch overhang plus the 8 dp gap.
        val tocca = { x: Float, y: Float -> regola.onRoot().performTouchInput { click(Offset(12 * densita, sopra + 12 * densita) + Offset(x, y) * fattore) } }
        tocca(50f, 50f)
        tocca(250f, 50f)
        regola.onNodeWithText("Servono almeno 3 punti", substring = true).assertExists()
        tocca(150f, 150f)
        regola.onNodeWithText("Servono almeno 3 punti", substring = true).assertDoesNotExist()
        // Rounded because the conversion from pixels to millimetres leaves fractions.
        assertEquals(listOf(50.0, 250.0, 150.0), glospazio.poligono.map { Math.round(it.x).toDouble() })
        assertEquals(listOf(50.0, 50.0, 150.0), glospazio.poligono.map { Math.round(it.y).toDouble() })
        clic("Annulla ultimo punto")
        assertEquals(2, glospazio.poligono.size)
        clic("Cancella bordo")
        assertEquals(0, glospazio.poligono.size)
        tocca(20f, 20f)
        campo("Larghezza (mm)", "400")
        assertEquals(Spazio(400.0, 200.0), glospazio)
    }

    @Test
    fun pianiEParametri() {
        gloforme.add(Forma(1, "Penna", glotiporettangolo, 140.0, 12.0))
        gloforme.add(Forma(2, "Gomma", glotipoquadrato, 30.0, 30.0))
        scheda("Piani")
        campo("Spessore parete (mm)", "2")
        campo("Gioco attorno agli oggetti (mm)", "0,5")
        // "0,5" is read as 0.5, and the other parameters keep their defaults.
        assertEquals(Parametri(spessoreparete = 2.0, gioco = 0.5), gloparametri)
        clic("Aggiungi piano")
        regola.onNodeWithText("Piano 1").assertExists()
        // The first "libera" belongs to shape 1 (Penna), which becomes excluded. The next "libera"
        // is then shape 2's, which becomes fixed.
        scegli("libera", "esclusa")
        scegli("libera", "fissa")
        campo("Quanti", "3")
        // An excluded shape is stored as 0 and a fixed one as its count: {1 to 0, 2 to 3}.
        assertEquals(PianoDef(mapOf(1 to 0, 2 to 3)), glopiani[0])
        scegli("esclusa", "libera")
        // Setting a shape back to free removes its key from the map.
        assertEquals(PianoDef(mapOf(2 to 3)), glopiani[0])
        clic("Cancella piano")
        assertTrue(glopiani.isEmpty())
    }

    @Test
    fun calcoloEDisegni() {
        gloforme.add(Forma(1, "Penna", glotiporettangolo, 140.0, 12.0, minimo = 30))
        gloforme.add(Forma(2, "Gomma", glotipoquadrato, 30.0, 30.0, untipoperpiano = true))
        gloforme.add(Forma(3, "Vuota", glotiporettangolo))
        scheda("Risultato")
        clic("Calcola disegni")
        // The calculation runs in the background, so the test waits for the count of drawings.
        aspetta { regola.onAllNodesWithText("Disegni prodotti: 2").fetchSemanticsNodes().size == 1 }
        regola.onNodeWithText("Alcune forme senza misure valide sono state ignorate.").assertExists()
        // Pens in the first drawing: the quantities of every cell in every row, added up.
        val penne = gloris!!.disegni[0].righe.sumOf { r -> r.celle.sumOf { it.quantita } }
        regola.onNodeWithText("$penne x Penna").assertExists()
        // Ceiling division of the minimum of 30 by the pens per drawing. For example, with 8 pens
        // per drawing, (30 + 7) / 8 gives 4 prints.
        regola.onNodeWithText("Indicazione: stampa questo disegno ${(30 + penne - 1) / penne} volta/e.").assertExists()
        clic("Disegno 2")
        regola.onNodeWithText("Disegno 2 (Gomma)").assertExists()
        regola.onNodeWithText("x Gomma", substring = true).assertExists()
    }
}
