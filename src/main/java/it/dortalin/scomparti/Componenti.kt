/*
 * Formats and parses numbers with an Italian decimal comma, and builds the Compose inputs and
 * canvases of the editor. The numeric field keeps its own text and syncs it from the incoming
 * value; bad input is clamped when focus leaves and reported through glomessaggio. Both canvases
 * map model coordinates to the screen with one factor, canvas width over model width. The aspect
 * ratio makes the same factor fit y. Gesture handlers outlive recompositions, so they read the
 * current list and callback through rememberUpdatedState.
 */
package it.dortalin.scomparti

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Values within 1e-6 of a whole number print with no decimals. Any other value gets two decimals,
 * then trailing zeros and a dangling dot are trimmed: 2.50 gives "2.5", 9.999 gives "10.00" and
 * then "10".
 */
fun formattafnz(v: Double): String {
	if (abs(v - Math.round(v)) < 1e-6) {
		return Math.round(v).toString()
	}
	val s = String.format(Locale.US, "%.2f", v)
	return s.trimEnd('0').trimEnd('.')
}

/**
 * Only the separator changes, so 2.5 becomes "2,5".
 */
fun formattaitalianofnz(v: Double): String {
	return formattafnz(v).replace('.', ',')
}

/**
 * Keeps digits and, when intero is false, only the first dot or comma, so "1,2.3a" becomes "1,23".
 * Minus signs are dropped, and the result is cut to glomassimocaratterinumero characters.
 */
fun filtranumerofnz(s: String, intero: Boolean): String {
	val sb = StringBuilder()
	var seppresente = false
	for (c in s) {
		if (c in '0'..'9') {
			sb.append(c)
		} else {
			if (!intero && (c == '.' || c == ',') && !seppresente) { sb.append(c); seppresente = true }
		}
	}
	return sb.toString().take(glomassimocaratterinumero)
}

/**
 * Comma and dot are both read as the decimal point. An empty string or a lone separator gives
 * null.
 */
fun analizzanumerofnz(s: String): Double? {
	return s.replace(',', '.').toDoubleOrNull()
}

/**
 * Each id moves the hue 67 degrees, wrapping at 360, so consecutive ids get distant colours: id 1
 * is 67 and id 2 is 134.
 */
fun coloreformafnz(id: Int): Color {
	val tono = (id * 67) % 360
	return Color.hsv(tono.toFloat(), 0.55f, 0.95f)
}

@Composable
fun camponumerofnz(etichetta: String, valore: Double, minimo: Double, massimo: Double, intero: Boolean, onCambia: (Double) -> Unit, modifier: Modifier = Modifier) {
	// The text is seeded once and is not keyed on valore; the effect below keeps it in step.
	var testo by remember { mutableStateOf(formattaitalianofnz(valore)) }
	var errore by remember { mutableStateOf(false) }
	// When valore changes from outside, the text is rewritten only if it doesn't already parse to
	// that value. A half-typed "2," parses to 2.0, so it survives while the value is 2.
	LaunchedEffect(valore) {
		val attuale = analizzanumerofnz(testo)
		if (attuale == null || abs(attuale - valore) > 1e-6) {
			testo = formattaitalianofnz(valore)
			errore = false
		}
	}
	OutlinedTextField(
		value = testo,
		onValueChange = { nuovo ->
			val filtrato = filtranumerofnz(nuovo, intero)
			testo = filtrato
			val numero = analizzanumerofnz(filtrato)
			if (numero != null && numero >= minimo && numero <= massimo) {
				// In-range numbers are reported on every keystroke. Out-of-range or unparsable
				// text only sets errore, so the caller keeps the last valid value.
				errore = false
				onCambia(numero)
			} else {
				errore = true
			}
		},
		modifier = modifier.onFocusChanged { stato ->
			if (!stato.isFocused) {
				if (errore) {
					// On leaving the field with an error, the text is clamped, or valore is used
					// if it doesn't parse. With a maximum of 100, "150" becomes 100, and that is
					// reported and announced.
					val numero = analizzanumerofnz(testo) ?: valore
					val corretto = numero.coerceIn(minimo, massimo)
					testo = formattaitalianofnz(corretto)
					errore = false
					glomessaggio = "$etichetta: valore corretto a ${formattaitalianofnz(corretto)}."
					onCambia(corretto)
				} else {
					// Valid text is only normalised for display, so "2,50" becomes "2,5".
					val numero = analizzanumerofnz(testo)
					if (numero != null) testo = formattaitalianofnz(numero)
				}
			}
		},
		label = { Text(etichetta) },
		isError = errore,
		keyboardOptions = KeyboardOptions(keyboardType = if (intero) KeyboardType.Number else KeyboardType.Decimal),
		supportingText = {
			if (errore) Text("Inserisci un valore tra ${formattaitalianofnz(minimo)} e ${formattaitalianofnz(massimo)}")
			else Text("Valori ammessi: da ${formattaitalianofnz(minimo)} a ${formattaitalianofnz(massimo)}")
		},
		singleLine = true
	)
}

/**
 * The button shows the chosen label, or nothing when scelta is out of range. A pick closes the
 * menu before onScelta runs.
 */
@Composable
fun selettoretestofnz(opzioni: List<String>, scelta: Int, onScelta: (Int) -> Unit, modifier: Modifier = Modifier) {
	var espanso by remember { mutableStateOf(false) }
	Box(modifier) {
		OutlinedButton(onClick = { espanso = true }) {
			Text(if (scelta in opzioni.indices) opzioni[scelta] else "")
		}
		DropdownMenu(expanded = espanso, onDismissRequest = { espanso = false }) {
			opzioni.forEachIndexed { indice, etichetta ->
				DropdownMenuItem(text = { Text(etichetta) }, onClick = { espanso = false; onScelta(indice) })
			}
		}
	}
}

@Composable
fun interruttorefnz(etichetta: String, valore: Boolean, onCambia: (Boolean) -> Unit) {
	Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
		Switch(checked = valore, onCheckedChange = onCambia)
		Text(etichetta)
	}
}

/**
 * Corners are in bitmap pixels, and the screen scale is canvas width over bitmap width.
 */
@Composable
fun selettoreangolifnz(bmp: Bitmap, angoli: List<Punto>, onCambia: (List<Punto>) -> Unit, modifier: Modifier = Modifier) {
	val immagine = remember(bmp) { bmp.asImageBitmap() }
	// pointerInput is keyed only on bmp, so the gesture coroutine reads the current corners and
	// callback through these holders.
	val angoliAttuali = rememberUpdatedState(angoli)
	val onCambiaAttuale = rememberUpdatedState(onCambia)
	val rapporto = bmp.width.toFloat() / bmp.height.toFloat()
	// Grab radius in screen pixels: a drag that starts more than 64 px from the nearest corner
	// moves nothing.
	val raggio = 64f
	Canvas(modifier = modifier.fillMaxWidth().aspectRatio(rapporto).pointerInput(bmp) {
		var trascinato = -1
		var scala = 1f
		detectDragGestures(
			onDragStart = { posizione ->
				scala = size.width.toFloat() / bmp.width
				val lista = angoliAttuali.value
				var migliore = -1
				var distanza = Float.MAX_VALUE
				for (indice in lista.indices) {
					// The distance is measured in screen coordinates, so each corner is scaled
					// before it is compared with the touch.
					val dx = lista[indice].x.toFloat() * scala - posizione.x
					val dy = lista[indice].y.toFloat() * scala - posizione.y
					val d = sqrt(dx * dx + dy * dy)
					if (d < distanza) { distanza = d; migliore = indice }
				}
				trascinato = if (distanza <= raggio) migliore else -1
			},
			onDragEnd = { trascinato = -1 },
			onDragCancel = { trascinato = -1 },
			onDrag = { cambio, trascinamento ->
				if (trascinato >= 0) {
					// Consuming the change keeps an enclosing scroll from taking the drag.
					cambio.consume()
					// Each delta is applied to the latest list passed in, so movement adds up only
					// when the caller passes the updated list back.
					val lista = angoliAttuali.value.toMutableList()
					val punto = lista[trascinato]
					// The screen delta is divided by the scale and clamped to the bitmap. If the
					// canvas is 540 px wide for a 1080 px bitmap, the scale is 0.5 and a 10 px
					// drag moves the corner 20 px.
					val nx = (punto.x + trascinamento.x / scala).coerceIn(0.0, bmp.width.toDouble())
					val ny = (punto.y + trascinamento.y / scala).coerceIn(0.0, bmp.height.toDouble())
					lista[trascinato] = Punto(nx, ny)
					onCambiaAttuale.value(lista)
				}
			}
		)
	}) {
		drawImage(immagine, dstSize = IntSize(size.width.toInt(), size.height.toInt()))
		val scala = size.width / bmp.width
		val schermo = angoliAttuali.value.map { Offset(it.x.toFloat() * scala, it.y.toFloat() * scala) }
		// The outline is drawn only for exactly four points, but handles are drawn for any count.
		// Their 30 px radius is smaller than the 64 px grab radius.
		if (schermo.size == 4) {
			for (i in 0 until 4) {
				drawLine(ColoriApp.errore, schermo[i], schermo[(i + 1) % 4], strokeWidth = 4f)
			}
		}
		for (p in schermo) {
			drawCircle(ColoriApp.errore.copy(alpha = 0.35f), 30f, p)
			drawCircle(Color.White, 30f, p, style = Stroke(width = 3f))
		}
	}
}

/**
 * Draws the space in model units scaled to the canvas width. The aspect ratio is clamped to
 * 0.05–20, and the 0.001 floor avoids dividing by zero.
 */
@Composable
fun areaspaziofnz(bitmap: Bitmap?, spazio: Spazio, disegno: Disegno?, parametri: Parametri, onTocco: ((Punto) -> Unit)?, modifier: Modifier = Modifier) {
	val immagine = remember(bitmap) { bitmap?.asImageBitmap() }
	val spazioAttuale = rememberUpdatedState(spazio)
	val toccoAttuale = rememberUpdatedState(onTocco)
	val rapporto = (spazio.larghezza / max(spazio.altezza, 0.001)).toFloat().coerceIn(0.05f, 20f)
	val pre = modifier.fillMaxWidth().aspectRatio(rapporto)
	// Taps become model units clamped to the space. If the canvas is 1000 px wide and larghezza is
	// 200, fattore is 5, so a tap at x=500 gives 100.
	val conTocco = if (onTocco != null) pre.pointerInput(Unit) {
		detectTapGestures { posizione ->
			val s = spazioAttuale.value
			val fattore = size.width.toFloat() / max(s.larghezza, 0.001).toFloat()
			toccoAttuale.value?.invoke(Punto(min(max((posizione.x / fattore).toDouble(), 0.0), s.larghezza), min(max((posizione.y / fattore).toDouble(), 0.0), s.altezza)))
		}
	} else pre
	Canvas(modifier = conTocco) {
		val fattore = size.width / max(spazio.larghezza, 0.001).toFloat()
		drawRect(ColoriApp.sfondoinput)
		immagine?.let { drawImage(it, dstSize = IntSize(size.width.toInt(), size.height.toInt())) }
		val spessore = parametri.spessoreparete
		if (disegno != null) for (fila in disegno.righe) for (cella in fila.celle) {
			val colore = coloreformafnz(cella.formaid)
			drawRect(colore.copy(alpha = 0.30f), Offset(cella.x.toFloat() * fattore, cella.y.toFloat() * fattore), Size(cella.l.toFloat() * fattore, cella.a.toFloat() * fattore))
			drawRect(ColoriApp.bordoinput, Offset(cella.x.toFloat() * fattore, cella.y.toFloat() * fattore), Size(cella.l.toFloat() * fattore, cella.a.toFloat() * fattore), style = Stroke(width = 2f))
			// Slots fill rows first; with 3 columns, slot 4 sits in column 1, row 1.
			for (i in 0 until cella.quantita) {
				val col = i % cella.colonne
				val riga = i / cella.colonne
				val r = slotfnz(cella, spessore, col, riga)
				// The object is centred in the rectangle that slotfnz returns for its column and
				// row.
				val cx = ((r.x + r.l / 2.0) * fattore).toFloat()
				val cy = ((r.y + r.a / 2.0) * fattore).toFloat()
				val ow = cella.ow.toFloat() * fattore
				val oh = cella.oh.toFloat() * fattore
				// A circle uses the smaller of ow and oh as its diameter; any other type is an
				// ow×oh rectangle.
				if (cella.tipo == glotipocerchio) {
					drawCircle(colore, min(ow, oh) / 2f, Offset(cx, cy), style = Stroke(width = 3f))
				} else {
					drawRect(colore, Offset(cx - ow / 2f, cy - oh / 2f), Size(ow, oh), style = Stroke(width = 3f))
				}
			}
		}
		// Perimetro e vertici del poligono dello spazio.
		val poligono = spazio.poligono
		if (poligono.isNotEmpty()) {
			val n = poligono.size
			for (i in 0 until n) {
				val a = poligono[i]
				val ac = Offset(a.x.toFloat() * fattore, a.y.toFloat() * fattore)
				drawCircle(ColoriApp.accentoinfo, 8f, ac)
				// With three or more vertices the last edge closes the shape. Two vertices draw
				// one open segment, and one draws none.
				if (i < n - 1 || n >= 3) {
					val b = poligono[(i + 1) % n]
					drawLine(ColoriApp.accentoinfo, ac, Offset(b.x.toFloat() * fattore, b.y.toFloat() * fattore), strokeWidth = 4f)
				}
			}
		}
		// The frame is drawn last, so it sits above everything else.
		drawRect(Color.Black, style = Stroke(width = 3f))
	}
}
