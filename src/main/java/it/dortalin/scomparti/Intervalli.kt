/*
 * Finds the widest horizontal span that stays inside a polygon for the whole height band y0..y1.
 * intervalloliberofnz samples the band edges and the heights just around each vertex inside the
 * band. It gets the inside x spans at each height from intervalliascissafnz and keeps their
 * running intersection through intersecaintervallifnz.
 */
package it.dortalin.scomparti

import kotlin.math.max
import kotlin.math.min

// Horizontal free interval inside polygon
fun Spazio.intervalloliberofnz(y0: Double, y1: Double): Pair<Double, Double>? {
    // A polygon with fewer than three vertices does not restrict the space, so the full width is
    // free.
    if (poligono.size < 3) return Pair(0.0, larghezza)
    // The 1e-6 offsets keep samples off exact vertex heights, because the crossing test is
    // half-open.
    val livelli = mutableListOf(y0 + 1e-6, y1 - 1e-6)
    for (p in poligono) {
        if (p.y > y0 && p.y < y1) {
            livelli.add(max(y0 + 1e-6, p.y - 1e-6))
            livelli.add(min(y1 - 1e-6, p.y + 1e-6))
        }
    }
    var liberi = listOf(Pair(0.0, larghezza))
    for (y in livelli) {
        val taglio = intervalliascissafnz(poligono, y)
        liberi = intersecaintervallifnz(liberi, taglio)
        if (liberi.isEmpty()) return null
    }
    return liberi.maxByOrNull { it.second - it.first }
}

// X intervals inside polygon at horizontal line y
fun intervalliascissafnz(poly: List<Punto>, y: Double): List<Pair<Double, Double>> {
    val xs = mutableListOf<Double>()
    val n = poly.size
    var i = 0
    while (i < n) {
        val a = poly[i]
        val b = poly[(i + 1) % n]
        // The half-open test counts a vertex lying on the line once and skips horizontal edges.
        // Sorted crossings then pair up as inside spans under the even-odd rule.
        if ((a.y <= y && b.y > y) || (b.y <= y && a.y > y)) {
            val t = (y - a.y) / (b.y - a.y)
            xs.add(a.x + t * (b.x - a.x))
        }
        i = i + 1
    }
    xs.sort()
    val res = mutableListOf<Pair<Double, Double>>()
    i = 0
    while (i + 1 < xs.size) {
        res.add(Pair(xs[i], xs[i + 1]))
        i = i + 2
    }
    return res
}

// Intersection between two interval lists
fun intersecaintervallifnz(a: List<Pair<Double, Double>>, b: List<Pair<Double, Double>>): List<Pair<Double, Double>> {
    val res = mutableListOf<Pair<Double, Double>>()
    var i = 0
    var j = 0
    while (i < a.size && j < b.size) {
        val x0 = max(a[i].first, b[j].first)
        val x1 = min(a[i].second, b[j].second)
        if (x1 > x0) res.add(Pair(x0, x1))
        // Advancing whichever interval ends first requires both lists to be sorted and
        // non-overlapping.
        if (a[i].second < b[j].second) i = i + 1 else j = j + 1
    }
    return res
}
