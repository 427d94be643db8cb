/*
 * Checks the screen shown right after start-up. The application must be an AppScomparti with
 * glocvpronto set. The title, the help mark and the version text must be present, and the library
 * notice must be absent. Each of the four tabs must then show its own button.
 */
package it.dortalin.scomparti

import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Test

// The start: what `mvn test -Dtest=AvvioTest` brings up (README).
class AvvioTest : ProvaApp() {
    @Test
    fun avvioMostraTitoloSchedePiedeEOggetti() {
        assertTrue(gloapp is AppScomparti && glocvpronto)
        regola.onNodeWithText("Scomparti").assertExists()
        regola.onNodeWithText("?").assertExists()
        regola.onNodeWithText("v0.015", substring = true).assertExists()
        regola.onNodeWithText("Libreria OpenCV", substring = true).assertDoesNotExist()
        regola.onNodeWithText("Scatta foto").assertExists()
        // Each pair is a tab name and a button label expected once that tab is selected.
        for ((nome, testo) in listOf("Spazio" to "Senza foto", "Piani" to "Aggiungi piano",
            "Risultato" to "Calcola disegni", "Oggetti" to "Aggiungi forma")) {
            scheda(nome)
            regola.onNodeWithText(testo).assertExists()
        }
    }
}
