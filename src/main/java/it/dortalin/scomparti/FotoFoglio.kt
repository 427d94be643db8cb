package it.dortalin.scomparti

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.MatOfInt
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.RotatedRect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

fun creauriscattofnz(c: Context): Uri {
    val cartella = File(c.cacheDir, "foto")
    cartella.mkdirs()
    // A ogni nuova foto si cancellano le vecchie della cache
    cartella.listFiles()?.forEach { it.delete() }
    val file = File(cartella, "foto_${System.currentTimeMillis()}.jpg")
    file.createNewFile()
    // The authority must match a FileProvider declared for this package, or getUriForFile throws.
    return FileProvider.getUriForFile(c, c.packageName + ".fileprovider", file)
}

// Carica la foto già ridotta se il lato maggiore supera glolatomassimofoto.
// L'allocator SOFTWARE tiene la bitmap nella memoria ordinaria, così resta leggibile da OpenCV.
fun caricabitmapfnz(c: Context, uri: Uri): Bitmap? {
    return try {
        val sorgente = ImageDecoder.createSource(c.contentResolver, uri)
        ImageDecoder.decodeBitmap(sorgente) { decoder, info, _ ->
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            val lato = maxOf(info.size.width, info.size.height)
            if (lato > glolatomassimofoto) {
                // Integer division rounds down, so the +1 keeps the decoded long side at or below
                // glolatomassimofoto: a side of 4000 with a limit of 1600 gives 4000/1600+1 = 3,
                // so about 1333 px.
                decoder.setTargetSampleSize(lato / glolatomassimofoto + 1)
            }
        }
    } catch (e: Exception) {
        glomessaggio = "Non riesco a leggere la foto."
        null
    }
}

// Mette 4 angoli nell'ordine alto-sx, alto-dx, basso-dx, basso-sx (senso orario).
// Una lista che non ha esattamente 4 punti torna indietro così com'è.
fun ordinaangolifnz(p: List<Punto>): List<Punto> {
    if (p.size != 4) return p
    // With y growing downward, top-left has the smallest x+y and bottom-right the largest.
    // Top-right has the smallest y-x and bottom-left the largest.
    val altoSx = p.minByOrNull { it.x + it.y }!!
    val bassoDx = p.maxByOrNull { it.x + it.y }!!
    val altoDx = p.minByOrNull { it.y - it.x }!!
    val bassoSx = p.maxByOrNull { it.y - it.x }!!
    return listOf(altoSx, altoDx, bassoDx, bassoSx)
}

// Angoli di partenza fissi: un rettangolo rientrato dai bordi della foto
// di una frazione glomargineangoli della larghezza e dell'altezza.
fun angolipredefinitifnz(w: Int, h: Int): List<Punto> {
    val ml = w * glomargineangoli
    val mt = h * glomargineangoli
    return listOf(
        Punto(ml, mt), Punto(w - ml, mt),
        Punto(w - ml, h - mt), Punto(ml, h - mt)
    )
}

// Funzione di servizio: restituisce l'involucro convesso ("buccia esterna") di un contorno
// come MatOfPoint2f.
fun involucroconvessofnz(c: MatOfPoint): MatOfPoint2f {
    val indici = MatOfInt()
    Imgproc.convexHull(c, indici)
    val punti = c.toArray()
    // convexHull into a MatOfInt returns indices into the contour's points, not the points
    // themselves.
    val bucciaEsterna = indici.toArray().map { punti[it] }
    indici.release()
    val risultato = MatOfPoint2f()
    risultato.fromList(bucciaEsterna)
    return risultato
}


// ============================================================================
// TROVAFOGLIOFNZ: cerca il foglio nella foto e ne individua i 4 angoli.
// Logica: contorno più grande -> buccia convessa -> approssimazione con 4 punti
// (se non ci si riesce, si usa il rettangolo di area minima).
// Se qualcosa va storto restituisce null senza bloccarsi.
// Ritorna i 4 angoli in ordine alto-sx, alto-dx, basso-dx, basso-sx oppure null.
// ============================================================================
fun trovafogliofnz(bmp: Bitmap): List<Punto>? {
    val rgba = Mat(); val gry = Mat(); val msk = Mat(); val gerarchia = Mat()
    try {
        // 1) Bitmap -> Mat RGBA, poi scala di grigi.
        Utils.bitmapToMat(bmp, rgba)
        Imgproc.cvtColor(rgba, gry, Imgproc.COLOR_RGBA2GRAY)
        // 2) Sfocatura + soglia di Otsu.
        Imgproc.GaussianBlur(gry, gry, Size(glofogliosfocatura, glofogliosfocatura), 0.0)
        // With THRESH_OTSU the 0.0 threshold is ignored and the level is computed from the
        // histogram.
        Imgproc.threshold(gry, msk, 0.0, 255.0, Imgproc.THRESH_BINARY or Imgproc.THRESH_OTSU)
        // 2b) Chiusura morfologica: riempie i piccoli buchi che spezzerebbero il contorno.
        Imgproc.morphologyEx(msk, msk, Imgproc.MORPH_CLOSE,
            Imgproc.getStructuringElement(Imgproc.MORPH_RECT,
                Size(glofogliochiusura, glofogliochiusura)))
        // 3) Contorni esterni della maschera.
        val tutti = mutableListOf<MatOfPoint>()
        Imgproc.findContours(msk, tutti, gerarchia, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
        // Il FOGLIO è il contorno di area maggiore.
        var foglio: MatOfPoint? = null; var areaMax = 0.0
        for (c in tutti) {
            val area = Imgproc.contourArea(c)
            // The comparison is strict and areaMax starts at 0, so a contour with zero area is
            // never chosen.
            if (area > areaMax) { areaMax = area; foglio = c }
        }
        // Il più grande deve coprire almeno la frazione minima della foto
        if (foglio == null || areaMax < glofoglioareaminima * bmp.width * bmp.height) return null
        // 4) Buccia esterna -> angoli approssimati, allargando epsilon a ogni tentativo
        val buccia = involucroconvessofnz(foglio)
        val perimetro = Imgproc.arcLength(buccia, true)
        var angoli: List<Point> = emptyList()
        var eps = glofoglioepsilon
        // The 1e-6 absorbs floating-point drift from adding eps repeatedly, so the step that
        // should land exactly on glofoglioepsilonmassimo still runs. The loop stops at the first
        // epsilon that yields exactly 4 points.
        while (eps <= glofoglioepsilonmassimo + 1e-6 && angoli.isEmpty()) {
            val out = MatOfPoint2f()
            // Epsilon is a fraction of the hull perimeter: with eps 0.02 and a perimeter of 2000
            // px, the tolerance is 40 px.
            Imgproc.approxPolyDP(buccia, out, eps * perimetro, true)
            val nPunti = out.total()
            if (nPunti == 4L) angoli = out.toList()
            out.release()
            eps += glofoglioepsilonpasso
        }
        // 5) Ripiego: rettangolo ruotato di area minima
        if (angoli.isEmpty()) {
            val rettangolo: RotatedRect = Imgproc.minAreaRect(buccia)
            val vertici = arrayOfNulls<Point>(4)
            rettangolo.points(vertici)
            // The vertex order from minAreaRect is not the required one. ordinaangolifnz fixes it
            // below.
            angoli = vertici.filterNotNull()
        }
        buccia.release()
        if (angoli.size != 4) return null
        return angoli.map { Punto(it.x, it.y) }.let { ordinaangolifnz(it) }
    } catch (e: Exception) {
        return null
    } finally {
        // This runs on every return, including the early null ones.
        rgba.release(); gry.release(); msk.release(); gerarchia.release()
    }
}


fun dimensionifogliofnz(angoli: List<Punto>): Pair<Int, Int> {
    // angoli must hold 4 points, because any other size comes back unordered and a[3] fails.
    val a = ordinaangolifnz(angoli)
    fun d(p: Punto, q: Punto) = hypot(q.x - p.x, q.y - p.y)
    // Opposite sides are averaged to even out perspective. The pixel lengths only decide
    // orientation, never the output size.
    val lato1 = (d(a[0], a[1]) + d(a[3], a[2])) / 2.0   // alto-sx->alto-dx ~ basso-sx->basso-dx
    val lato2 = (d(a[0], a[3]) + d(a[1], a[2])) / 2.0   // alto-sx->basso-sx ~ alto-dx->basso-dx
    val lungoMM = max(glofoglioL, glofoglioA)
    val cortoMM = min(glofoglioL, glofoglioA)
    // il lato lungo del formato va sul lato più lungo misurato nella foto
    return if (lato1 >= lato2) {
        // With sides of 300 and 200 mm and gloscalapxmm 2, this gives (600, 400). toInt truncates
        // any fraction.
        Pair((lungoMM * gloscalapxmm).toInt(), (cortoMM * gloscalapxmm).toInt())
    } else {
        Pair((cortoMM * gloscalapxmm).toInt(), (lungoMM * gloscalapxmm).toInt())
    }
}


// ============================================================================
// RADDRIZZAFNZ: "stende" la regione dei 4 angoli in un rettangolo dritto
// di 'largpx' x 'altpx' pixel, usando la trasformazione PROSPETTICA di OpenCV.
// Ritorna la Bitmap raddrizzata oppure null se qualcosa non va (nessun crash).
// ============================================================================
fun raddrizzafnz(bmp: Bitmap, angoli: List<Punto>, largpx: Int, altpx: Int): Bitmap? {
    // The destination corners use largpx-1 and altpx-1, so a side of 1 would collapse them onto
    // one line and leave no usable transform.
    if (angoli.size != 4 || largpx < 2 || altpx < 2) return null
    val a = ordinaangolifnz(angoli)   // alto-sx, alto-dx, basso-dx, basso-sx
    val src = Mat(); val dst = Mat()
    try {
        Utils.bitmapToMat(bmp, src)
        // 1) Sorgente: i 4 angoli (in ordine orario come i punti di destinazione).
        val srcM = MatOfPoint2f(
            Point(a[0].x, a[0].y), Point(a[1].x, a[1].y),
            Point(a[2].x, a[2].y), Point(a[3].x, a[3].y))
        // 2) Destinazione: rettangolo dritto nelle stesse posizioni (alto-sx=0, alto-dx=larg, ...).
        val dstM = MatOfPoint2f(
            Point(0.0, 0.0), Point(largpx - 1.0, 0.0),
            Point(largpx - 1.0, altpx - 1.0), Point(0.0, altpx - 1.0))
        // 3) Trasformazione prospettica con interpolazione lineare
        val m = Imgproc.getPerspectiveTransform(srcM, dstM)
        Imgproc.warpPerspective(src, dst, m, Size(largpx.toDouble(), altpx.toDouble()),
            Imgproc.INTER_LINEAR)
        // 4) Mat -> Bitmap ARGB_8888
        val out = Bitmap.createBitmap(largpx, altpx, Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(dst, out)
        srcM.release(); dstM.release(); m.release()
        return out
    } catch (e: Exception) {
        glomessaggio = "Non riesco a raddrizzare la foto."
        return null
    } finally {
        src.release(); dst.release()
    }
}
