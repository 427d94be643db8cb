/*
 * The app's entry activity loads the version and the log flag, initialises OpenCV locally, sets a
 * user message if that fails, and then shows the Compose interface.
 */
package it.dortalin.scomparti

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.opencv.android.OpenCVLoader

// ---- PUNTO DI INGRESSO: carica versione e OpenCV, poi avvia l'interfaccia ----
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        caricaversionefnz(this)
        glologattivo = GestoreLog.logattivofnz(this)
        glocvpronto = OpenCVLoader.initLocal()
        if (!glocvpronto) glomessaggio = "Libreria OpenCV non caricata: il riconoscimento da foto non funziona."
        setContent { temaLambda() }
    }
}
