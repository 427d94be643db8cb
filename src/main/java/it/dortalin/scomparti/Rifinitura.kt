package it.dortalin.scomparti

// Larghezza totale occupata da una fila di celle, pareti laterali comprese.
fun larghezzafilafnz(r: Riga, t: Double): Double {
    // n cells have n+1 walls. Cells of 10 and 20 with t = 1 give 1 + 11 + 21 = 33.
    var x = t
    for (c in r.celle) x += c.l + t
    return x
}

// Rifinisce un disegno: distribuisce l'altezza avanzata, allarga le celle fino ai
// bordi liberi e ricava pareti e scomparti.
fun rifiniscifnz(
    righe: List<Riga>,
    spazio: Spazio,
    p: Parametri,
    indice: Int,
    titolo: String,
    copie: Int
): Disegno {
    val pp = p.spessoreparete
    val eps = p.epsilon

    // 1) Recupero altezza: l'altezza avanzata si divide prima fra tutte le righe,
    //    altrimenti va tutta all'ultima; vale solo se ogni riga trova ancora un
    //    intervallo libero largo quanto la sua fila.
    if (righe.isNotEmpty()) {
        var usato = pp; for (r in righe) usato += r.a + pp
        val extra = spazio.altezza - usato
        if (extra > eps) {
            // Two attempts: first an even split (30 over 3 rows adds 10 each), then all of it to
            // the last row. If neither fits, heights stay as they are.
            val parti = listOf(extra / righe.size, extra)
            outer@ for (k in parti.indices) {
                var y = 0.0
                for ((i, r) in righe.withIndex()) {
                    val aProva = r.a + (if (k != 0 && i != righe.lastIndex) 0.0 else parti[k])
                    // The band checked runs from the row's lower wall to the top of its upper
                    // wall.
                    val libero = spazio.intervalloliberofnz(y, y + pp + aProva + pp)
                    if (libero == null || (libero.second - libero.first) < larghezzafilafnz(r, pp) - eps)
                        continue@outer
                    y += pp + aProva
                }
                for ((i, r) in righe.withIndex()) {
                    if (k == 0 || i == righe.lastIndex) r.a += parti[k]
                }
                break@outer
            }
        }
    }

    // 2) Ogni fila prende l'intervallo libero alla sua altezza; la larghezza
    //    avanzata si divide in parti uguali fra le sue celle.
    var cursoreY = 0.0
    for (riga in righe) {
        riga.y = cursoreY
        val alta = cursoreY + pp + riga.a + pp
        // With no free interval at this height, the row keeps its current edges.
        val lib = spazio.intervalloliberofnz(cursoreY, alta) ?: Pair(riga.x0, riga.x1)
        riga.x0 = lib.first
        riga.x1 = lib.second
        // allarga le celle: tutta la larghezza libera
        val tot = larghezzafilafnz(riga, pp)
        // Cells only ever widen; a row wider than its interval gets no growth.
        val libera = (riga.x1 - riga.x0 - tot).coerceAtLeast(0.0)
        val crescita = libera / riga.celle.size
        var x = riga.x0 + pp
        for (c in riga.celle) {
            c.l += crescita
            c.x = x
            c.y = riga.y + pp
            c.a = riga.a
            x += c.l + pp
        }
        // Right edge recomputed from the widened cells.
        riga.x1 = x
        cursoreY += riga.a + pp
    }

    // 3) Pareti e scomparti.
    val pareti = mutableListOf<Rett>()
    val pavimento = mutableListOf<Rett>()
    if (righe.isNotEmpty()) {
        // pareti orizzontali: una per ogni bordo di fila, estesa sulle file a contatto
        for (ri in 0..righe.size) {
            val yparete = if (ri < righe.size) righe[ri].y
                          else righe.last().y + pp + righe.last().a
            val contatto = buildList {
                if (ri > 0) add(righe[ri - 1])
                if (ri < righe.size) add(righe[ri])
            }
            val cx0 = contatto.minOf { it.x0 }
            val cx1 = contatto.maxOf { it.x1 }
            pareti.add(Rett(cx0, yparete, cx1 - cx0, pp))
        }
        for (r in righe) {
            // pareti verticali ai lati di ogni cella
            var x = r.x0
            for (c in r.celle) {
                // One wall left of each cell and one after the last.
                pareti.add(Rett(x, r.y + pp, pp, r.a))
                x += c.l + pp
            }
            pareti.add(Rett(x, r.y + pp, pp, r.a))
            // celle con pareti interne: pareti tra colonne e righe e uno scomparto per
            // posto; altrimenti la cella è un solo scomparto
            for (c in r.celle) if (c.pareteinterna && (c.colonne > 1 || c.righe > 1)) {
                for (k in 1 until c.colonne) {
                    val posto = slotfnz(c, pp, k - 1, 0)
                    pareti.add(Rett(posto.x + posto.l, c.y, pp, c.a))
                }
                for (k in 1 until c.righe)
                    for (col in 0 until c.colonne) {
                        val posto = slotfnz(c, pp, col, k - 1)
                        pareti.add(Rett(posto.x, posto.y + posto.a, posto.l, pp))
                    }
                for (k in 0 until c.righe)
                    for (col in 0 until c.colonne)
                        pavimento.add(slotfnz(c, pp, col, k))
            } else {
                pavimento.add(Rett(c.x, c.y, c.l, c.a))
            }
        }
    }

    return Disegno(indice, titolo, righe, pareti, pavimento, copie)
}
