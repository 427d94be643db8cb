package it.dortalin.scomparti

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

// Base of the tests: the app started as Android starts it, its globals back to their defaults.
@RunWith(RobolectricTestRunner::class)
abstract class ProvaApp {
    @get:Rule val regola = createAndroidComposeRule<MainActivity>()

    @Before fun azzera() {
        gloforme.clear(); glopiani.clear(); glospazio = Spazio(); gloparametri = Parametri()
        gloris = null; glofotospazio = null; glomessaggio = ""; glomostramanuale = false
        // FileProvider keeps its roots in a static cache, while each test has its own data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    fun scheda(nome: String) = regola.onNodeWithText(nome).performClick()

    // Waits for a button that a background job brings up, scrolls to it and presses it.
    fun clic(testo: String) {
        aspetta { regola.onAllNodesWithText(testo).fetchSemanticsNodes().size == 1 }
        regola.onNodeWithText(testo).performScrollTo().performClick()
    }

    // The host's part: the activity the app started for a result answers it.
    fun rispondi(dati: Intent?, prima: (Intent) -> Unit = {}) {
        val ombra = shadowOf(regola.activity)
        val avviata = ombra.nextStartedActivityForResult
        prima(avviata.intent)
        ombra.receiveResult(avviata.intent, Activity.RESULT_OK, dati)
        regola.waitForIdle()
    }

    // A press on the footer held past glotempopressionelog.
    fun pressionelunga() {
        val piede = regola.onNodeWithText("v0.015", substring = true)
        piede.performTouchInput { down(center) }
        regola.mainClock.advanceTimeBy(glotempopressionelog + 100)
        piede.performTouchInput { up() }
    }

    fun aspetta(condizione: () -> Boolean) = regola.waitUntil(20_000, condizione)

    fun png(larghezza: Int, altezza: Int, disegna: Canvas.() -> Unit): ByteArray {
        val bmp = Bitmap.createBitmap(larghezza, altezza, Bitmap.Config.ARGB_8888)
        Canvas(bmp).disegna()
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }
}
