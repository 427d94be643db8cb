package it.dortalin.scomparti

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

// The rules of calcolafnz and of the packing it rests on, and the grouping of recognised objects.
class CalcoloTest {
    private val p = Parametri()

    private fun celle(d: Disegno) = d.righe.flatMap { it.celle }

    @Test
    fun pianiAutomaticiDefinitiEUnTipoPerPiano() {
        // Two shapes that only fit one at a time: the second goes to the next drawing.
        val auto = calcolafnz(listOf(Forma(1, "A", glotiporettangolo, 90.0, 60.0), Forma(2, "B", glotiporettangolo, 90.0, 60.0)),
            Spazio(100.0, 100.0), emptyList(), p)
        assertEquals(listOf("Disegno 1" to listOf("A"), "Disegno 2" to listOf("B")), auto.disegni.map { d -> d.titolo to celle(d).map { it.nome } })
        // A defined plane: 0 leaves a shape out, a count fixes it, a missing one leaves it free;
        // B's minimum of 7, at 3 a drawing, takes 3 copies.
        val forme = listOf(Forma(1, "A", glotiporettangolo, 40.0, 20.0), Forma(2, "B", glotipoquadrato, 20.0, 20.0, minimo = 7),
            Forma(3, "C", glotiporettangolo, 30.0, 10.0), Forma(4, "D", glotipocerchio, 40.0, 40.0, untipoperpiano = true, minimo = 9))
        val definiti = calcolafnz(forme, Spazio(), listOf(PianoDef(mapOf(1 to 0, 2 to 3))), p)
        val piano = celle(definiti.disegni[0]).associate { it.nome to it.quantita }
        assertEquals(setOf("B", "C"), piano.keys)
        assertEquals(3, piano["B"])
        assertTrue(piano["C"]!! > 3)
        assertEquals(3, definiti.disegni[0].copie)
        // A shape with one type per plane gets a drawing of its own, as many as fit, and the
        // copies that reach its minimum.
        val proprio = definiti.disegni[1]
        assertEquals("Disegno 2 (D)", proprio.titolo)
        assertEquals(listOf("D"), celle(proprio).map { it.nome }.distinct())
        val n = celle(proprio).sumOf { it.quantita }
        assertEquals(calcolafnz(listOf(forme[3].copy(fisso = n + 1)), Spazio(), emptyList(), p).avvisi,
            listOf("Disegno 1 (D): ${n + 1} x D non entrano nello spazio."))
        assertEquals((9 + n - 1) / n, proprio.copie)
    }

    @Test
    fun fissiCheNonEntranoMinimiECopie() {
        val fissi = calcolafnz(listOf(Forma(1, "A", glotiporettangolo, 90.0, 60.0, fisso = 5), Forma(2, "B", glotipoquadrato, 20.0, 20.0)),
            Spazio(100.0, 100.0), emptyList(), p)
        assertEquals(listOf("Disegno 1: 5 x A (numero fisso) non entrano nello spazio."), fissi.avvisi)
        assertEquals(listOf("B"), celle(fissi.disegni.single()).map { it.nome })
        // 4 squares of 40 fit in 100 x 100: a minimum of 10 takes 3 copies.
        val minimo = calcolafnz(listOf(Forma(1, "A", glotipoquadrato, 40.0, 40.0, minimo = 10)), Spazio(100.0, 100.0), emptyList(), p)
        assertEquals(listOf("Disegno 1: minimo di A non raggiunto (4 su 10)."), minimo.avvisi)
        assertEquals(3, minimo.disegni.single().copie)
    }

    @Test
    fun spazioNonRettangolareEMisureNonValide() {
        // An L: the top right quarter (x > 100, y < 50) is outside the border.
        val elle = listOf(Punto(0.0, 0.0), Punto(100.0, 0.0), Punto(100.0, 50.0), Punto(200.0, 50.0), Punto(200.0, 100.0), Punto(0.0, 100.0))
        val r = calcolafnz(listOf(Forma(1, "A", glotiporettangolo, 30.0, 20.0)), Spazio(200.0, 100.0, elle), emptyList(), p)
        val tutte = celle(r.disegni.single())
        assertTrue(tutte.isNotEmpty())
        for (c in tutte) assertTrue(c.y >= 50.0 || c.x + c.l <= 100.0)
        assertEquals(listOf("Le misure dello spazio non sono valide."),
            calcolafnz(listOf(Forma(1, "A", glotiporettangolo, 30.0, 20.0)), Spazio(0.0, 100.0), emptyList(), p).avvisi)
        val nessuna = calcolafnz(listOf(Forma(1, "Z")), Spazio(), emptyList(), p)
        assertEquals(listOf("Alcune forme senza misure valide sono state ignorate.", "Nessuna forma da disporre."), nessuna.avvisi)
        assertTrue(nessuna.disegni.isEmpty())
    }

    @Test
    fun impacchettamentoSenzaSovrapposizioni() {
        val forme = listOf(Forma(1, "A", glotiporettangolo, 70.0, 15.0, fisso = 3), Forma(2, "B", glotipocerchio, 25.0, 25.0),
            Forma(3, "C", glotiporettangolo, 30.0, 20.0, pareteinterna = true, fisso = 6), Forma(4, "D", glotipoquadrato, 12.0, 12.0))
        val d = calcolafnz(forme, Spazio(), emptyList(), p).disegni.single()
        val tutte = celle(d)
        val eps = 1e-6
        for ((i, a) in tutte.withIndex()) {
            // Inside the space, past the outer walls, with room for each object and its gap.
            assertTrue(a.x >= p.spessoreparete - eps && a.x + a.l <= 300.0 - p.spessoreparete + eps)
            assertTrue(a.y >= p.spessoreparete - eps && a.y + a.a <= 200.0 - p.spessoreparete + eps)
            assertTrue(a.quantita <= a.colonne * a.righe)
            assertTrue(a.l >= a.colonne * (a.ow + p.gioco) + p.gioco - eps && a.a >= a.righe * (a.oh + p.gioco) + p.gioco - eps)
            // Cells keep at least a wall apart.
            for (b in tutte.drop(i + 1)) assertTrue(a.x + a.l + p.spessoreparete <= b.x + eps || b.x + b.l + p.spessoreparete <= a.x + eps ||
                a.y + a.a + p.spessoreparete <= b.y + eps || b.y + b.a + p.spessoreparete <= a.y + eps)
        }
        assertEquals(mapOf("A" to 3, "C" to 6), tutte.filter { it.nome in setOf("A", "C") }.associate { it.nome to it.quantita })
        // C's six places with inner walls: five walls between them and six floor pieces.
        assertEquals(tutte.sumOf { if (it.pareteinterna) it.colonne * it.righe else 1 }, d.pavimento.size)
    }

    @Test
    fun raggruppamentoDelleForme() {
        val candidati = listOf(Candidato(glotiporettangolo, 60.0, 30.0, 1800.0, emptyList()),
            Candidato(glotiporettangolo, 60.5, 29.8, 1803.0, emptyList()), Candidato(glotiporettangolo, 80.0, 30.0, 2400.0, emptyList()),
            Candidato(glotipocerchio, 40.0, 40.0, 1256.0, emptyList()))
        val forme = raggruppafnz(candidati, 5, listOf(Forma(1, "Rettangolo 1")))
        assertEquals(listOf(Forma(5, "Rettangolo 2", glotiporettangolo, 80.0, 30.0, trovati = 1),
            Forma(6, "Rettangolo 3", glotiporettangolo, 60.3, 29.9, trovati = 2),
            Forma(7, "Cerchio 1", glotipocerchio, 40.0, 40.0, trovati = 1)), forme)
    }
}
