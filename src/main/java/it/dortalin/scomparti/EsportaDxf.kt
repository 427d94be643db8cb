/*
 * Builds a plain-text DXF drawing as one string, with no file I/O. appendigruppofnz writes each
 * group-code/value pair. The line, rectangle, circle and outline helpers turn coordinates into
 * entities, flipping y against the height h. dxffnz writes the sections in the fixed order HEADER,
 * TABLES, BLOCKS and ENTITIES. It then closes with EOF, and every entity depends on the layer
 * names declared in TABLES.
 */
package it.dortalin.scomparti

import java.util.Locale

/**
 * Layer names are read at call time by both the LAYER table and each entity's group 8, so changing
 * one before dxffnz keeps them matched.
 */
var glolayeroggetti = "OGGETTI"

var glolayerscomparti = "SCOMPARTI"

var glolayerspazio = "SPAZIO"

var glolayervassoio = "VASSOIO"

/**
 * Locale.US forces a dot as the decimal separator whatever the device locale, with four decimals;
 * for example, 12.5 becomes "12.5000".
 */
fun numerodxffnz(v: Double): String = String.format(Locale.US, "%.4f", v)

fun appendigruppofnz(sb: StringBuilder, codice: Int, valore: String) {
    // The code is right-aligned to three characters (8 becomes "  8"), and each pair takes two
    // lines, each ending in a newline.
    sb.append(codice.toString().padStart(3, ' ')).append('\n').append(valore).append('\n')
}

// The DXF Y axis points up, so y coordinates are mirrored against the height h.
fun lineadxffnz(sb: StringBuilder, layer: String, x1: Double, y1: Double, x2: Double, y2: Double, h: Double) {
    // Z is always written as 0.0, so the drawing is flat; with h = 100, y1 = 10 is written as
    // 90.0000.
    appendigruppofnz(sb, 0, "LINE")
    appendigruppofnz(sb, 8, layer)
    appendigruppofnz(sb, 10, numerodxffnz(x1))
    appendigruppofnz(sb, 20, numerodxffnz(h - y1))
    appendigruppofnz(sb, 30, "0.0")
    appendigruppofnz(sb, 11, numerodxffnz(x2))
    appendigruppofnz(sb, 21, numerodxffnz(h - y2))
    appendigruppofnz(sb, 31, "0.0")
}

/**
 * Draws four separate LINE entities, not a closed polyline, starting at corner (x, y) with width l
 * and height a; the mirroring happens inside each line.
 */
fun rettdxffnz(sb: StringBuilder, layer: String, x: Double, y: Double, l: Double, a: Double, h: Double) {
    lineadxffnz(sb, layer, x, y, x + l, y, h)
    lineadxffnz(sb, layer, x + l, y, x + l, y + a, h)
    lineadxffnz(sb, layer, x + l, y + a, x, y + a, h)
    lineadxffnz(sb, layer, x, y + a, x, y, h)
}

/**
 * Only the centre's y is mirrored; the radius is written unchanged.
 */
fun cerchiodxffnz(sb: StringBuilder, layer: String, cx: Double, cy: Double, r: Double, h: Double) {
    appendigruppofnz(sb, 0, "CIRCLE")
    appendigruppofnz(sb, 8, layer)
    appendigruppofnz(sb, 10, numerodxffnz(cx))
    appendigruppofnz(sb, 20, numerodxffnz(h - cy))
    appendigruppofnz(sb, 30, "0.0")
    appendigruppofnz(sb, 40, numerodxffnz(r))
}

/**
 * Writes nothing for fewer than three points and closes the loop by wrapping the index with a
 * modulo. When ruota is set, each point (x, y) becomes (y, -x) before the offset, so (2, 1)
 * becomes (1, -2).
 */
fun contornodxffnz(sb: StringBuilder, layer: String, pts: List<Punto>, cx: Double, cy: Double, ruota: Boolean, h: Double) {
    if (pts.size < 3) return
    for (i in pts.indices) {
        val a = pts[i]
        val b = pts[(i + 1) % pts.size]
        lineadxffnz(
            sb,
            layer,
            cx + if (ruota) a.y else a.x,
            cy + if (ruota) -a.x else a.y,
            cx + if (ruota) b.y else b.x,
            cy + if (ruota) -b.x else b.y,
            h
        )
    }
}

fun dxffnz(d: Disegno, spazio: Spazio, p: Parametri): String {
    val sb = StringBuilder()
    val h = spazio.altezza
    val g = p.spessoreparete
    // The extents run from the origin to (larghezza, altezza); they need no mirroring because they
    // cover 0 to h either way.
    appendigruppofnz(sb, 0, "SECTION")
    appendigruppofnz(sb, 2, "HEADER")
    appendigruppofnz(sb, 9, "\$ACADVER")
    appendigruppofnz(sb, 1, "AC1009")
    appendigruppofnz(sb, 9, "\$INSUNITS")
    appendigruppofnz(sb, 70, "4")
    appendigruppofnz(sb, 9, "\$MEASUREMENT")
    appendigruppofnz(sb, 70, "1")
    appendigruppofnz(sb, 9, "\$EXTMIN")
    appendigruppofnz(sb, 10, "0.0")
    appendigruppofnz(sb, 20, "0.0")
    appendigruppofnz(sb, 30, "0.0")
    appendigruppofnz(sb, 9, "\$EXTMAX")
    appendigruppofnz(sb, 10, numerodxffnz(spazio.larghezza))
    appendigruppofnz(sb, 20, numerodxffnz(h))
    appendigruppofnz(sb, 30, "0.0")
    appendigruppofnz(sb, 0, "ENDSEC")
    appendigruppofnz(sb, 0, "SECTION")
    appendigruppofnz(sb, 2, "TABLES")
    appendigruppofnz(sb, 0, "TABLE")
    appendigruppofnz(sb, 2, "LTYPE")
    appendigruppofnz(sb, 70, "1")
    // This is the only line type, and every layer below refers to it through group 6.
    appendigruppofnz(sb, 0, "LTYPE")
    appendigruppofnz(sb, 2, "CONTINUOUS")
    appendigruppofnz(sb, 70, "0")
    appendigruppofnz(sb, 3, "Solid line")
    appendigruppofnz(sb, 72, "65")
    appendigruppofnz(sb, 73, "0")
    appendigruppofnz(sb, 40, "0.0")
    appendigruppofnz(sb, 0, "ENDTAB")
    appendigruppofnz(sb, 0, "TABLE")
    appendigruppofnz(sb, 2, "LAYER")
    // The count 4 must match the size of nomi, and colori is indexed by the same position, so the
    // three must change together.
    appendigruppofnz(sb, 70, "4")
    val nomi = listOf(glolayervassoio, glolayerspazio, glolayerscomparti, glolayeroggetti)
    val colori = listOf("7", "8", "3", "5")
    for (i in nomi.indices) {
        appendigruppofnz(sb, 0, "LAYER")
        appendigruppofnz(sb, 2, nomi[i])
        appendigruppofnz(sb, 70, "0")
        appendigruppofnz(sb, 62, colori[i])
        appendigruppofnz(sb, 6, "CONTINUOUS")
    }
    appendigruppofnz(sb, 0, "ENDTAB")
    appendigruppofnz(sb, 0, "ENDSEC")
    // The BLOCKS section is written empty.
    appendigruppofnz(sb, 0, "SECTION")
    appendigruppofnz(sb, 2, "BLOCKS")
    appendigruppofnz(sb, 0, "ENDSEC")
    appendigruppofnz(sb, 0, "SECTION")
    appendigruppofnz(sb, 2, "ENTITIES")
    // The tray spans from the smallest x0 to the largest x1. Its depth comes from the last row
    // only: for example, y = 50, a = 30 and g = 1.2 give 82.4. This only holds if the bottom row
    // is last in righe.
    if (d.righe.isNotEmpty()) {
        val minx = d.righe.minOf { it.x0 }
        val maxx = d.righe.maxOf { it.x1 }
        val fondo = d.righe.last().y + g + d.righe.last().a + g
        rettdxffnz(sb, glolayervassoio, minx, 0.0, maxx - minx, fondo, h)
    }
    // The polygon is closed by modulo wrapping, with no offset or rotation, and is skipped for
    // fewer than three vertices.
    if (spazio.poligono.size >= 3) {
        for (i in spazio.poligono.indices) {
            val a = spazio.poligono[i]
            val b = spazio.poligono[(i + 1) % spazio.poligono.size]
            lineadxffnz(sb, glolayerspazio, a.x, a.y, b.x, b.y, h)
        }
    }
    for (r in d.righe) {
        for (c in r.celle) {
            // A cell is split into colonne×righe slot rectangles only when it has inner walls and
            // more than one slot; otherwise it is drawn as one rectangle.
            if (c.pareteinterna && (c.colonne > 1 || c.righe > 1)) {
                for (rr in 0 until c.righe) {
                    for (cc in 0 until c.colonne) {
                        val slot = slotfnz(c, g, cc, rr)
                        rettdxffnz(sb, glolayerscomparti, slot.x, slot.y, slot.l, slot.a, h)
                    }
                }
            } else {
                rettdxffnz(sb, glolayerscomparti, c.x, c.y, c.l, c.a, h)
            }
            // Objects fill the grid row by row: with colonne = 3, i = 4 goes to column 1, row 1.
            // Each object is centred in its slot, and quantita 0 draws none.
            for (i in 0 until c.quantita) {
                val cs = slotfnz(c, g, i % c.colonne, i / c.colonne)
                val cx = cs.x + cs.l / 2.0
                val cy = cs.y + cs.a / 2.0
                if (c.tipo == glotipocerchio) {
                    // The diameter is the smaller of ow and oh.
                    cerchiodxffnz(sb, glolayeroggetti, cx, cy, minOf(c.ow, c.oh) / 2.0, h)
                } else {
                    // An irregular cell with fewer than three contour points falls back to an
                    // ow×oh rectangle.
                    if (c.tipo == glotipoirregolare && c.contorno.size >= 3) {
                        contornodxffnz(sb, glolayeroggetti, c.contorno, cx, cy, c.rotazione, h)
                    } else {
                        rettdxffnz(sb, glolayeroggetti, cx - c.ow / 2.0, cy - c.oh / 2.0, c.ow, c.oh, h)
                    }
                }
            }
        }
    }
    // The file ends with the ENTITIES section closing, followed by the EOF marker.
    appendigruppofnz(sb, 0, "ENDSEC")
    appendigruppofnz(sb, 0, "EOF")
    return sb.toString()
}
