/*
 * Maps integer shape-type codes to display names, picks the next free shape id, and computes one
 * grid slot's rectangle inside a cell.
 */
package it.dortalin.scomparti

var glotiporettangolo: Int = 0

var glotipoquadrato: Int = 1

var glotipocerchio: Int = 2

var glotipoirregolare: Int = 3

fun nometipofnz(tipo: Int): String {
    if (tipo == glotipocerchio) return "Cerchio"
    if (tipo == glotipoquadrato) return "Quadrato"
    if (tipo == glotipoirregolare) return "Irregolare"
    return "Rettangolo"
}

/**
 * Returns the largest id plus one. An empty list, or one whose ids are all zero or below, yields
 * 1.
 */
fun nuovoidfnz(lista: List<Forma>): Int {
    var id = 0
    for (f in lista) { if (f.id > id) id = f.id }
    return id + 1
}

// Slot rectangle of a cell's grid; with inner walls each gap between slots is t wide.
fun slotfnz(c: Cella, t: Double, colonna: Int, riga: Int): Rett {
    if (c.pareteinterna) {
        // For example, with l=100, colonne=3 and t=2, w=(100-4)/3=32, and column 1 starts at x+34.
        val w = (c.l - t * (c.colonne - 1)) / c.colonne
        val h = (c.a - t * (c.righe - 1)) / c.righe
        return Rett(c.x + colonna * (w + t), c.y + riga * (h + t), w, h)
    }
    val w = c.l / c.colonne
    val h = c.a / c.righe
    return Rett(c.x + colonna * w, c.y + riga * h, w, h)
}
