/*
 * Builds the objects screen: the user takes or picks a photo of objects lying on a sheet, sets the
 * sheet size in millimetres, drags the four sheet corners on a preview, and then starts the object
 * search. It also edits the shared shape list gloforme. Each card edits one shape by index and
 * writes back a modified copy, and the screen recomposes from that list. Photo loading runs in a
 * coroutine that holds glooccupato true while busy and puts a hint in glomessaggio. uriScatto must
 * be set before the camera is launched, because the camera result gives back only a success flag.
 */
package it.dortalin.scomparti

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Cerchio e quadrato: altezza uguale alla larghezza.
fun adattatipofnz(f: Forma, tipo: Int): Forma {
    // Circle and square keep larghezza as their only measure, so a 100×20 rectangle switched to
    // square becomes 100×100.
    if (tipo == glotipocerchio || tipo == glotipoquadrato) {
        return f.copy(tipo = tipo, altezza = f.larghezza)
    }
    // Other types keep both sizes as they are, so a 50×50 square switched to rectangle starts with
    // equal sides.
    return f.copy(tipo = tipo)
}

// Contenuto della scheda di una forma da misurare.
@Composable
fun cardformafnz(f: Forma, indice: Int) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Every edit writes a copy of the f captured in this composition back at position
            // indice in gloforme.
            OutlinedTextField(
                value = f.nome, onValueChange = { gloforme[indice] = f.copy(nome = it) },
                label = { Text("Nome") },
                singleLine = true, modifier = Modifier.fillMaxWidth()
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                val etichette = listOf("Rettangolo", "Quadrato", "Cerchio", "Irregolare")
                // The value the user picks goes through adattatipofnz, so the sizes are made to
                // match the new type.
                selettoretestofnz(
                    etichette, f.tipo,
                    { gloforme[indice] = adattatipofnz(f, it) }
                )
                // The count is shown only when it is positive.
                if (f.trovati > 0) {
                    Text("Trovati nella foto: ${f.trovati}", Modifier.padding(top = 12.dp))
                }
            }
            if (f.tipo == glotipocerchio || f.tipo == glotipoquadrato) {
                // One field writes both larghezza and altezza, which keeps the equal sides that
                // adattatipofnz set up.
                camponumerofnz(
                    // Cerchio e quadrato hanno una misura sola.
                    if (f.tipo == glotipocerchio) "Diametro (mm)" else "Lato (mm)",
                    f.larghezza, 1.0, 1000.0, false,
                    { gloforme[indice] = f.copy(larghezza = it, altezza = it) }
                )
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The field labelled "Lunghezza" edits larghezza, and the one labelled
                    // "Larghezza" edits altezza.
                    camponumerofnz(
                        "Lunghezza (mm)", f.larghezza, 1.0, 1000.0, false,
                        { gloforme[indice] = f.copy(larghezza = it) },
                        Modifier.weight(1f)
                    )
                    camponumerofnz(
                        "Larghezza (mm)", f.altezza, 1.0, 1000.0, false,
                        { gloforme[indice] = f.copy(altezza = it) },
                        Modifier.weight(1f)
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The field works in Double and is truncated with toInt when stored. Both counts
                // accept 0 to 1000, and 0 means not set.
                camponumerofnz(
                    "Minimo (0 = non indicato)", f.minimo.toDouble(), 0.0, 1000.0, true,
                    { gloforme[indice] = f.copy(minimo = it.toInt()) },
                    Modifier.weight(1f)
                )
                camponumerofnz(
                    "Fisso per disegno (0 = libero)", f.fisso.toDouble(), 0.0, 1000.0, true,
                    { gloforme[indice] = f.copy(fisso = it.toInt()) },
                    Modifier.weight(1f)
                )
            }
            if (f.nome.isBlank()) {
                Text("Dai un nome alla forma.", color = ColoriApp.warning, style = MaterialTheme.typography.bodySmall)
            }
            // An irregular shape needs at least three contour points to form a polygon. A shape
            // added by hand has fewer, so it triggers this notice.
            if (f.tipo == glotipoirregolare && f.contorno.size < 3) {
                Text(
                    "Forma irregolare senza contorno (inserita a mano): nell'esportazione viene disegnata come rettangolo.",
                    color = ColoriApp.warning,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Shown only when both counts are above zero.
            if (f.fisso > 0 && f.minimo > 0) {
                Text(
                    "Con un numero fisso il minimo non viene usato.",
                    color = ColoriApp.warning, style = MaterialTheme.typography.bodySmall
                )
            }
            interruttorefnz("Un solo tipo per piano", f.untipoperpiano) {
                gloforme[indice] = f.copy(untipoperpiano = it)
            }
            interruttorefnz("Pareti interne tra gli oggetti", f.pareteinterna) {
                gloforme[indice] = f.copy(pareteinterna = it)
            }
            // Removing by index shifts the later shapes down one place. The id key in the parent
            // loop keeps each card tied to its own shape.
            TextButton(onClick = { gloforme.removeAt(indice) }) { Text("Elimina forma") }
        }
    }
}

// Schermata degli oggetti: scatto, dimensioni del foglio e forme.
@Composable
fun schermataoggettifnz() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The photo and corners use remember, not rememberSaveable, so they are lost when the activity
    // is recreated. The launch uri is kept.
    val fotoorig = remember { mutableStateOf<Bitmap?>(null) }
    val angoli = remember { mutableStateOf<List<Punto>>(emptyList()) }
    val uriScatto = rememberSaveable { mutableStateOf<Uri?>(null) }

    // Stessa funzione usata due volte: da scatto e da galleria.
    fun apprendifotofnz(uri: Uri) {
        // The coroutine belongs to the composition scope, so it is cancelled if the screen leaves
        // composition.
        scope.launch {
            glooccupato = true
            // If decoding gives null, the busy flag is cleared and the earlier photo and corners
            // stay as they were.
            val bmp = withContext(Dispatchers.Default) { caricaBitmap(ctx, uri) } ?: run {
                glooccupato = false
                return@launch
            }
            // A null result means no sheet was found, and the default corners below are used
            // instead.
            val trovati = withContext(Dispatchers.Default) { trovaFogli(bmp) }
            // Se non trova il foglio, mette quattro angoli predefiniti da correggere a mano.
            angoli.value = trovati ?: angolipredefinitifnz(bmp.width, bmp.height)
            fotoorig.value = bmp
            glomessaggio = if (trovati == null)
                "Foglio non trovato da solo: trascina i 4 angoli sul foglio."
            else
                "Controlla che i 4 angoli siano sul foglio."
            glooccupato = false
        }
    }

    // TakePicture writes into the uri given at launch and returns only a boolean, so the uri is
    // read back from saved state.
    val lanciocamera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = uriScatto.value
        if (ok && uri != null) apprendifotofnz(uri)
    }
    val lanciogalleria = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) apprendifotofnz(uri)
    }

    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Appoggia gli oggetti su un foglio bianco A4, ben separati, e fotografali dall'alto.",
            style = MaterialTheme.typography.bodyMedium)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The uri is created and stored before launch so the result callback can find it.
            Button(onClick = {
                val uri = creauriscattofnz(ctx)
                uriScatto.value = uri
                lanciocamera.launch(uri)
            }) { Text("Scatta foto") }
            // The MIME filter limits the picker to images.
            OutlinedButton(onClick = { lanciogalleria.launch("image/*") }) { Text("Dalla galleria") }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both sheet sizes are shared globals and accept 50 to 2000 mm.
            camponumerofnz("Foglio lungo (mm)", glofoglioL, 50.0, 2000.0, false, { glofoglioL = it }, Modifier.weight(1f))
            camponumerofnz("Foglio corto (mm)", glofoglioA, 50.0, 2000.0, false, { glofoglioA = it }, Modifier.weight(1f))
        }
        // Anteprima dell'acquisizione con i quattro angoli spostabili.
        fotoorig.value?.let { b ->
            selettoreangolifnz(b, angoli.value, { angoli.value = it })
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // aggiornaOggetti gets the state holders angoli and fotoorig themselves, not their
                // values.
                Button(onClick = { scope.launch { aggiornaOggetti(angoli, b, fotoorig) } }) { Text("Cerca oggetti") }
                // Clearing the photo hides the preview and these buttons.
                OutlinedButton(onClick = { fotoorig.value = null }) { Text("Annulla") }
            }
        }
        // The name uses the current size plus one, so with two shapes it is "Forma 3". Names can
        // repeat after deletions, so the id from nuovoidfnz is what tells shapes apart.
        OutlinedButton(onClick = {
            gloforme.add(Forma(id = nuovoidfnz(gloforme), nome = "Forma ${gloforme.size + 1}",
                tipo = glotiporettangolo, larghezza = 100.0, altezza = 20.0))
        }) { Text("Aggiungi forma") }
        // Ogni scheda è legata all'id della sua forma.
        for (i in gloforme.indices) {
            // The key is the shape's id, not its position, so removing a shape does not move
            // text-field state onto its neighbour.
            key(gloforme[i].id) { cardformafnz(gloforme[i], i) }
        }
    }
}
