/*
 * Compose screen where the user enters a space's real width and height in millimetres, can
 * photograph it or pick an image, drags four corners onto the space and straightens the photo to
 * scale, and can trace a non-rectangular border by tapping the preview. The loaded photo, its
 * corners and the border toggle are local state. The straightened image, scale, space and messages
 * go to shared glo globals, which areaspaziofnz renders. The flow is: load a photo, which resets
 * the corners to defaults, adjust the corners, then press Raddrizza, which sizes the output from
 * the current dimensions.
 */
package it.dortalin.scomparti

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max

@Composable
fun schermataspaziofnz() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var fotoorig by remember { mutableStateOf<Bitmap?>(null) }
    var angoli by remember { mutableStateOf<List<Punto>>(emptyList()) }
    // Saveable so the URI survives activity recreation during the camera intent, since the
    // TakePicture callback only receives a success flag and must read the file location from here.
    var uriScatto by rememberSaveable { mutableStateOf<Uri?>(null) }
    var nonRettangolare by remember { mutableStateOf(false) }

    // Decodes the bitmap off the main thread with glooccupato raised around it. On success it
    // resets the corners to defaults for the new image size. A failed decode leaves the previous
    // photo and corners untouched.
    fun apprendi(uri: Uri?) {
        if (uri == null) return
        scope.launch {
            glooccupato = true
            val bmp = withContext(Dispatchers.Default) { caricabitmapfnz(context, uri) }
            if (bmp != null) { angoli = angolipredefinitifnz(bmp.width, bmp.height); fotoorig = bmp
                glomessaggio = "Trascina i 4 angoli sugli angoli dello spazio, poi premi Raddrizza." }
            glooccupato = false
        }
    }
    val cam = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val u = uriScatto; if (ok && u != null) apprendi(u)
    }
    val gal = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { u ->
        if (u != null) apprendi(u)
    }

    Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Fotografa lo spazio dall'alto e inserisci le sue misure reali: la scala viene dalle misure. Larghezza = lato orizzontale come appare nella foto raddrizzata.")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Changing either dimension discards the traced border and the straightened photo,
            // because both were produced for the old size and scale.
            camponumerofnz("Larghezza (mm)", glospazio.larghezza, 10.0, 10000.0, false,
                { glospazio = glospazio.copy(larghezza = it, poligono = emptyList()); glofotospazio = null }, Modifier.weight(1f))
            camponumerofnz("Altezza (mm)", glospazio.altezza, 10.0, 10000.0, false,
                { glospazio = glospazio.copy(altezza = it, poligono = emptyList()); glofotospazio = null }, Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // A fresh target URI is created and stored before launching, so the callback reads the
            // file for this shot.
            Button(onClick = { val u = creauriscattofnz(context); uriScatto = u; cam.launch(u) }) { scattaFotoButtonLabel() }
            OutlinedButton(onClick = { gal.launch("image/*") }) { dallaGalleriaOutlinedLabel() }
            // Clears both the straightened result and any photo still waiting for corners, so the
            // space is shown without an image.
            OutlinedButton(onClick = { glofotospazio = null; fotoorig = null }) { senzaFotoLabel() }
        }
        fotoorig?.let { foto ->
            selettoreangolifnz(foto, angoli, { angoli = it })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Button(onClick = {
                    scope.launch {
                        glooccupato = true
                        val sp = glospazio
                        // sc is pixels per millimetre, chosen so the longer side fits
                        // glolatomassimospazio. For example, a limit of 1000 with a 500 x 250 mm
                        // space gives sc = 2 and a 1000 x 500 output.
                        val sc = glolatomassimospazio / max(sp.larghezza, sp.altezza)
                        // Each side is floored at 2 pixels so a very small space never asks
                        // raddrizzafnz for a zero-sized bitmap.
                        val w = max((sp.larghezza * sc).toInt(), 2); val h = max((sp.altezza * sc).toInt(), 2)
                        // Corners are snapshotted before the thread switch, so the straightening
                        // uses the positions as they were at tap time.
                        val punti = angoli
                        val res = withContext(Dispatchers.Default) { raddrizzafnz(foto, punti, w, h) }
                        // Only a non-null result replaces the image and scale and drops the source
                        // photo, which hides the corner selector. On failure, only the busy flag
                        // is reset.
                        if (res != null) { glofotospazio = res; gloscalaspazio = sc; fotoorig = null
                            glomessaggio = "Spazio raddrizzato in scala." }
                        glooccupato = false
                    }
                }) { raddrizzaLabel() }
                OutlinedButton(onClick = { fotoorig = null }) { annullaFotoOutlinedLabel() }
            }
        }

        interruttorefnz("Spazio non rettangolare: traccia il bordo", nonRettangolare, { nonRettangolare = it })
        if (nonRettangolare) {
            Text("Tocca l'anteprima per aggiungere i vertici del bordo, in ordine (minimo 3).")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Removes just the most recent vertex, and does nothing when the border is empty.
                OutlinedButton(onClick = { if (glospazio.poligono.isNotEmpty()) glospazio = glospazio.copy(poligono = glospazio.poligono.dropLast(1)) }) { annullaUltimoPuntoLabel() }
                OutlinedButton(onClick = { glospazio = glospazio.copy(poligono = emptyList()) }) { cancellaBordoLabel() }
            }
        }
        // When the toggle is off, onTap is null, so taps on the preview add no vertices. An
        // existing border is kept rather than cleared.
        val onTap: ((Punto) -> Unit)? = if (nonRettangolare)
            { p -> glospazio = glospazio.copy(poligono = glospazio.poligono + p) } else null
        areaspaziofnz(glofotospazio, glospazio, null, gloparametri, onTap)
        // Fewer than 3 vertices: the space is still treated as a rectangle
        if (glospazio.poligono.size in 1..2) { Text("Servono almeno 3 punti: finche' sono meno, lo spazio resta rettangolare.") }
    }
}
