package it.dortalin.scomparti

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AvvioTest {
    @get:Rule val regola = createAndroidComposeRule<MainActivity>()

    @Test
    fun avvioMostraTitoloSchedePiedeEOggetti() {
        assertTrue(gloapp is AppScomparti || gloapp?.applicationContext is AppScomparti)
        regola.onNodeWithText("Scomparti").assertExists()
        regola.onNodeWithText("?").assertExists()
        regola.onNodeWithText("v0.015", substring = true).assertExists()
        regola.onNodeWithText("Libreria OpenCV", substring = true).assertDoesNotExist()
        regola.onNodeWithText("Scatta foto").assertExists()
        for ((scheda, testo) in listOf("Spazio" to "Senza foto", "Piani" to "Aggiungi piano",
            "Risultato" to "Calcola disegni", "Oggetti" to "Aggiungi forma")) {
            regola.onNodeWithText(scheda).performClick()
            regola.onNodeWithText(testo, substring = true).assertExists()
        }
    }
}
