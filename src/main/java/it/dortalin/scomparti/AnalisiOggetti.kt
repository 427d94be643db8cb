/*
 * Straightens a photographed sheet from its four corners, then finds the objects on it and
 * measures each in millimetres as a circle, square, rectangle or irregular outline.
 * analizzafotooggettifnz sizes and warps the sheet and hands the result to riconoscioggettifnz.
 * That function thresholds the image and passes each outer contour to misuracontornofnz, which
 * returns a Candidato or discards it. raggruppafnz then merges similar candidates into named,
 * numbered Forma entries. All sizes depend on the shared scale gloscalapxmm and on global
 * thresholds. A recognition error is reported through glomessaggio instead of being thrown.
 */
package it.dortalin.scomparti

import android.graphics.Bitmap
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

// Analisi foto per trovare oggetti nel foglio e suddividerli per forma
fun arrotondafnz(v: Double): Double = Math.round(v * 10.0) / 10.0

/**
 * Returns null only when the warp fails, while an empty list means the sheet held no accepted
 * object.
 */
fun analizzafotooggettifnz(foto: Bitmap, angoli: List<Punto>): List<Candidato>? {
    val (fw, fh) = dimensionifogliofnz(angoli)
    val foglio = raddrizzafnz(foto, angoli, fw, fh)
    if (foglio == null) {
        return null
    }
    return riconoscioggettifnz(foglio)
}

/**
 * Every Mat is released in the finally block, also on failure, and an exception leaves the
 * candidates collected so far in the returned list.
 */
fun riconoscioggettifnz(foglio: Bitmap): List<Candidato> {
    val lista = mutableListOf<Candidato>()
    val rgba = Mat()
    val gray = Mat()
    val bin = Mat()
    val gerarchia = Mat()
    try {
        Utils.bitmapToMat(foglio, rgba)
        Imgproc.cvtColor(rgba, gray, Imgproc.COLOR_RGBA2GRAY)
        Imgproc.GaussianBlur(gray, gray, Size(glofogliosfocatura, glofogliosfocatura), 0.0)
        // Otsu chooses the threshold itself and returns it, and the inverted mode makes pixels
        // darker than it the white foreground.
        val soglia = Imgproc.threshold(gray, bin, 0.0, 255.0, Imgproc.THRESH_BINARY_INV + Imgproc.THRESH_OTSU)
        // Oltre la soglia massima non si cercano oggetti
        if (soglia <= glosogliamassima) {
            // Opening removes specks smaller than the 5x5 ellipse, then closing fills small gaps
            // inside objects.
            val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, Size(5.0, 5.0))
            Imgproc.morphologyEx(bin, bin, Imgproc.MORPH_OPEN, kernel)
            Imgproc.morphologyEx(bin, bin, Imgproc.MORPH_CLOSE, kernel)
            kernel.release()
            val marginepx = (glomargineoggetti * gloscalapxmm).toInt()
            // The line is centred on the image edge, so a thickness of twice the margin blackens a
            // band one margin wide on each side. For example, 3 mm at 10 px/mm clears a 30 px
            // band, which cuts away edge shadows.
            Imgproc.rectangle(bin, Point(0.0, 0.0), Point(foglio.width - 1.0, foglio.height - 1.0), Scalar(0.0), marginepx * 2)
            val contorni = ArrayList<MatOfPoint>()
            // RETR_EXTERNAL keeps only outer outlines, so holes inside an object never become
            // separate candidates.
            Imgproc.findContours(bin, contorni, gerarchia, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
            for (c in contorni) {
                val cand = misuracontornofnz(c)
                if (cand != null) {
                    lista.add(cand)
                }
                c.release()
            }
        }
    } catch (ex: Exception) {
        glomessaggio = "Errore nel riconoscimento degli oggetti."
    } finally {
        rgba.release()
        gray.release()
        bin.release()
        gerarchia.release()
    }
    return lista
}

fun misuracontornofnz(c: MatOfPoint): Candidato? {
    val areapx = Imgproc.contourArea(c)
    val areamm = areapx / (gloscalapxmm * gloscalapxmm)
    if (areamm < gloareaminima) {
        return null
    }
    val c2f = MatOfPoint2f(*c.toArray())
    val rot = Imgproc.minAreaRect(c2f)
    val cerchio = Point()
    val raggioArr = FloatArray(1)
    Imgproc.minEnclosingCircle(c2f, cerchio, raggioArr)
    // Projecting each contour point onto the rotated rectangle's axes gives the extents along u
    // and v, and w and h come from these extents plus glocorrezionecontornopx.
    val angolo = Math.toRadians(rot.angle)
    val cosA = cos(angolo)
    val sinA = sin(angolo)
    var minU = Double.MAX_VALUE
    var maxU = -Double.MAX_VALUE
    var minV = Double.MAX_VALUE
    var maxV = -Double.MAX_VALUE
    for (p in c.toArray()) {
        val dx = p.x - rot.center.x
        val dy = p.y - rot.center.y
        val u = dx * cosA + dy * sinA
        val v = -dx * sinA + dy * cosA
        if (u < minU) minU = u
        if (u > maxU) maxU = u
        if (v < minV) minV = v
        if (v > maxV) maxV = v
    }
    val w = (maxU - minU + glocorrezionecontornopx) / gloscalapxmm
    val h = (maxV - minV + glocorrezionecontornopx) / gloscalapxmm
    val r = raggioArr[0]
    // A disk scores about 1 here. A square of side s scores s² / (π s²/2), about 0.64, and for a
    // rectangle the rectangularity below is near 1.
    val circolarita = areapx / (PI * r * r)
    val rettangolarita = areapx / max(rot.size.width * rot.size.height, 1.0)
    val aspetto = max(w, h) / max(min(w, h), 0.001)
    // The circle test comes first, so a round object can never be classified as a square.
    if (circolarita >= glocircolarita && aspetto <= gloaspettocerchio) {
        c2f.release()
        val d = arrotondafnz((w + h) / 2.0)
        return Candidato(glotipocerchio, d, d, areamm, emptyList())
    }
    if (rettangolarita >= glorettangolarita) {
        c2f.release()
        if (aspetto <= gloaspettoquadrato) {
            val lato = arrotondafnz((w + h) / 2.0)
            return Candidato(glotipoquadrato, lato, lato, areamm, emptyList())
        } else {
            // w always holds the longer side and h the shorter.
            return Candidato(glotiporettangolo, arrotondafnz(max(w, h)), arrotondafnz(min(w, h)), areamm, emptyList())
        }
    }
    // Oggetto irregolare: ne salvo il profilo semplificato.
    val epsilon = glosemplificazione * gloscalapxmm
    val simp = MatOfPoint2f()
    Imgproc.approxPolyDP(c2f, simp, epsilon, true)
    c2f.release()
    // The profile points are made relative to the centre of the u/v extents and converted to mm.
    val cu = (minU + maxU) / 2.0
    val cv = (minV + maxV) / 2.0
    val lpunti = mutableListOf<Punto>()
    for (p in simp.toArray()) {
        val dx = p.x - rot.center.x
        val dy = p.y - rot.center.y
        lpunti.add(Punto((dx * cosA + dy * sinA - cu) / gloscalapxmm, (-dx * sinA + dy * cosA - cv) / gloscalapxmm))
    }
    simp.release()
    if (h > w) {
        // Ruoto il profilo cosi' la sua lunghezza maggiore e' in orizzontale.
        val ruotati = lpunti.map { q -> Punto(q.y, -q.x) }
        return Candidato(glotipoirregolare, arrotondafnz(h), arrotondafnz(w), areamm, ruotati)
    }
    return Candidato(glotipoirregolare, arrotondafnz(w), arrotondafnz(h), areamm, lpunti)
}

/**
 * Sorting by type and then by descending area makes each group's first element its largest member.
 * That element is the reference every later candidate is compared against, and a candidate joins
 * the first matching group.
 */
fun raggruppafnz(cand: List<Candidato>, primoid: Int, esistenti: List<Forma> = emptyList()): List<Forma> {
    val nomiusati = esistenti.map { it.nome }.toMutableSet()
    val lsgruppi = mutableListOf<MutableList<Candidato>>()
    val ordinati = cand.sortedWith(compareBy({ it.tipo }, { -it.area }))
    for (c in ordinati) {
        var trovato = false
        for (gr in lsgruppi) {
            val ref = gr[0]
            // The tolerance scales with the larger size, with glotolleranzaminima as a floor. For
            // example, a factor of 0.05 with widths of 40 and 41 gives 2.05, so the pair matches.
            val tolW = max(glotolleranzaminima, glotolleranzaforme * max(ref.w, c.w))
            val tolH = max(glotolleranzaminima, glotolleranzaforme * max(ref.h, c.h))
            // Irregular outlines must also have similar areas, because equal extents alone do not
            // imply the same profile.
            val areaok = if (c.tipo == glotipoirregolare) abs(ref.area - c.area) <= gloareasimile * max(ref.area, c.area) else true
            if (ref.tipo == c.tipo && abs(ref.w - c.w) <= tolW && abs(ref.h - c.h) <= tolH && areaok) {
                gr.add(c)
                trovato = true
                break
            }
        }
        if (!trovato) {
            lsgruppi.add(mutableListOf(c))
        }
    }
    val lforme = mutableListOf<Forma>()
    // The counter array is indexed by tipo, so tipo must lie between 0 and 3.
    val contatori = IntArray(4)
    var id = primoid
    for (gr in lsgruppi) {
        val tipo = gr[0].tipo
        contatori[tipo] = contatori[tipo] + 1
        var nomeprov = "${nometipofnz(tipo)} ${contatori[tipo]}"
        // Names taken by existing forms or by earlier groups are skipped. If a name ending in 1 is
        // taken, the counter moves on to 2.
        while (nomiusati.contains(nomeprov)) {
            contatori[tipo] = contatori[tipo] + 1
            nomeprov = "${nometipofnz(tipo)} ${contatori[tipo]}"
        }
        nomiusati.add(nomeprov)
        val medw = arrotondafnz(gr.map { it.w }.average())
        val medh = arrotondafnz(gr.map { it.h }.average())
        // Circles and squares repeat the averaged width as the second size, while the other shapes
        // use the averaged height.
        val w = if (tipo == glotipocerchio || tipo == glotipoquadrato) medw else medh
        lforme.add(Forma(id, nomeprov, tipo, medw, w, gr[0].contorno, gr.size))
        // Ids run consecutively from primoid, one per group, in group order.
        id = id + 1
    }
    return lforme
}
