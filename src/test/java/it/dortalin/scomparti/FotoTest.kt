package it.dortalin.scomparti

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import java.io.File

class FotoTest : ProvaApp() {
    private val scuro = Paint().apply { color = Color.rgb(30, 30, 30) }

    // A white sheet (297 x 210 mm at 2 px/mm) on a dark ground, with what disegna puts on it.
    private fun foglio(disegna: android.graphics.Canvas.() -> Unit = {}) = png(800, 600) {
        drawColor(Color.rgb(50, 45, 40))
        drawRect(100f, 90f, 694f, 510f, Paint().apply { color = Color.WHITE })
        disegna()
    }

    // The camera app may take the app's place: the activity is recreated before the shot comes back.
    private fun scatta(foto: ByteArray) {
        clic("Scatta foto")
        regola.activityRule.scenario.recreate()
        rispondi(null) { intent ->
            val uri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            regola.activity.contentResolver.openOutputStream(uri)!!.use { it.write(foto) }
        }
    }

    private fun galleria(foto: ByteArray) {
        val file = File(regola.activity.cacheDir, "foto/galleria.png")
        file.parentFile!!.mkdirs(); file.writeBytes(foto)
        clic("Dalla galleria")
        rispondi(Intent().setData(FileProvider.getUriForFile(regola.activity, "it.dortalin.scomparti.fileprovider", file)))
    }

    @Test
    fun fotoDegliOggettiDaForme() {
        scatta(foglio {
            drawRect(160f, 140f, 280f, 200f, scuro); drawRect(160f, 260f, 280f, 320f, scuro)
            drawCircle(500f, 300f, 40f, scuro)
        })
        aspetta { glomessaggio == "Controlla che i 4 angoli siano sul foglio." }
        clic("Cerca oggetti")
        aspetta { regola.onAllNodesWithText("Trovati nella foto: 2").fetchSemanticsNodes().size == 1 }
        val rettangolo = gloforme.single { it.tipo == glotiporettangolo }
        val cerchio = gloforme.single { it.tipo == glotipocerchio }
        assertEquals("Rettangolo 1", rettangolo.nome)
        assertEquals(2, rettangolo.trovati)
        assertEquals(60.0, rettangolo.larghezza, 1.0)
        assertEquals(30.0, rettangolo.altezza, 1.0)
        assertEquals(1, cerchio.trovati)
        assertEquals(40.0, cerchio.larghezza, 1.0)
        regola.onNodeWithText("Cerca oggetti").assertDoesNotExist()
    }

    // Drags a corner of the preview from one pixel of the 800 x 600 photo to another. The preview is
    // 12 dp in from each side and ends 8 dp above "Cerca oggetti", whose 48 dp touch target reaches
    // 4 dp beyond its bounds; the touch slop is not part of a drag.
    private fun trascina(da: Offset, a: Offset) {
        val bottone = regola.onNodeWithText("Cerca oggetti").fetchSemanticsNode().boundsInRoot
        val margine = 12 * regola.activity.resources.displayMetrics.density
        val scala = (regola.onRoot().fetchSemanticsNode().size.width - 2 * margine) / 800f
        val origine = Offset(margine, bottone.top - 12 * regola.activity.resources.displayMetrics.density - 600 * scala)
        val p0 = origine + da * scala
        val p1 = origine + a * scala
        val verso = (p1 - p0) / (p1 - p0).getDistance()
        regola.onRoot().performTouchInput { down(p0); moveTo(p0 + verso * 2f * viewConfiguration.touchSlop) }
        regola.onRoot().performTouchInput { moveTo(p1 + verso * viewConfiguration.touchSlop) }
        regola.onRoot().performTouchInput { up() }
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp")
    fun fotoSenzaFoglioDaAngoliPredefinitiDaTrascinare() {
        // The sheet, at 1 px/mm, is under a fifth of the photo: it is not found.
        galleria(png(800, 600) {
            drawColor(Color.rgb(50, 45, 40))
            drawRect(250f, 195f, 547f, 405f, Paint().apply { color = Color.WHITE })
            drawRect(300f, 250f, 360f, 280f, scuro)
        })
        aspetta { glomessaggio == "Foglio non trovato da solo: trascina i 4 angoli sul foglio." }
        // The default corners sit 10% in from the photo's sides.
        trascina(Offset(80f, 60f), Offset(250f, 195f))
        trascina(Offset(720f, 60f), Offset(547f, 195f))
        trascina(Offset(720f, 540f), Offset(547f, 405f))
        trascina(Offset(80f, 540f), Offset(250f, 405f))
        clic("Cerca oggetti")
        aspetta { gloforme.size == 1 }
        assertEquals(60.0, gloforme[0].larghezza, 1.0)
        assertEquals(30.0, gloforme[0].altezza, 1.0)
    }

    @Test
    fun foglioBiancoSenzaOggetti() {
        galleria(foglio())
        aspetta { glomessaggio.startsWith("Controlla") }
        clic("Cerca oggetti")
        aspetta { glomessaggio.startsWith("Nessun oggetto trovato") }
        assertEquals(0, gloforme.size)
        clic("Annulla")
        regola.onNodeWithText("Cerca oggetti").assertDoesNotExist()
    }

    @Test
    fun fotoDelloSpazioRaddrizzata() {
        scheda("Spazio")
        galleria(foglio())
        aspetta { glomessaggio.startsWith("Trascina i 4 angoli") }
        clic("Raddrizza")
        aspetta { glofotospazio != null }
        // 300 x 200 mm: the long side at glolatomassimospazio (1400) px.
        assertEquals(1400, glofotospazio!!.width)
        assertEquals(933, glofotospazio!!.height)
        clic("Senza foto")
        assertEquals(null, glofotospazio)
    }
}
