/*
 * Runs the object search on a photo off the main thread, reports the outcome through glomessaggio,
 * and on success appends the new shapes to gloforme and clears fotoorig; glooccupato stays true
 * for the whole call.
 */
package it.dortalin.scomparti

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun aggiornaOggetti(angoli: MutableState<List<Punto>>, foto: Bitmap, fotoorig: MutableState<Bitmap?>) {
    glooccupato = true
    try {
        val punti = angoli.value
        // The corner list is read once, before switching to Dispatchers.Default, and only that
        // copy reaches cercaCandidati.
        val candidati = withContext(Dispatchers.Default) { cercaCandidati(foto, punti) }
        when {
            candidati == null -> glomessaggio = "Non riesco a leggere il foglio: controlla i 4 angoli."
            candidati.isEmpty() -> glomessaggio = "Nessun oggetto trovato: usa un foglio bianco e oggetti piu' scuri."
            else -> {
                // gloforme.toList() hands over a snapshot, so grouping sees only the shapes that
                // existed before addAll.
                val forme = raggruppafnz(candidati, nuovoidfnz(gloforme), gloforme.toList())
                gloforme.addAll(forme)
                glomessaggio = "Trovate ${candidati.size} oggetti in ${forme.size} forme."
                fotoorig.value = null
            }
        }
    } finally {
        // Also when the search is cancelled, as when the screen is left.
        glooccupato = false
    }
}
