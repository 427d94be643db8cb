package it.dortalin.scomparti

// Prova a disporre i conteggi nello spazio: null se non entrano.
fun provafnz(conteggi: List<Conteggio>, spazio: Spazio, p: Parametri): List<Riga>? {
    val voci = conteggi.filter { it.n > 0 }.map { voceperfnz(it.forma, it.n, p) }
    return impacchettafnz(voci, spazio, p)
}

// Riempie un piano: prima le forme a numero fisso, poi le libere una alla volta in
// ordine di costo, poi fa crescere i conteggi sotto il minimo e infine livella i
// conteggi finché entrano. Nessun numero casuale: stesso input, stessa figura.
fun riempipianofnz(
    fissi: List<Conteggio>, liberi: List<Forma>, spazio: Spazio, p: Parametri,
    avvisi: MutableList<String>, nomepiano: String
): EsitoPiano {
    // New Conteggio objects, so the n++ and n-- steps below never change the caller's fixed
    // counts.
    val basi = fissi.map { Conteggio(it.forma, it.n) }.toMutableList()
    val aggiunti = mutableListOf<Conteggio>()
    val rimandate = mutableListOf<Forma>()

    // le basi da sole devono entrare: se no, si toglie la più costosa (costo × numero) finché entrano
    var r = provafnz(basi, spazio, p)
    while (r == null && basi.isNotEmpty()) {
        // Ties go to the first base in the list, since maxBy keeps the first maximum.
        val peggiore = basi.maxBy { costofnz(it.forma, p) * it.n }
        basi.remove(peggiore)
        avvisi.add("$nomepiano: ${peggiore.n} x ${peggiore.forma.nome} (numero fisso) non entrano nello spazio.")
        r = provafnz(basi, spazio, p)
    }
    // If even the empty list does not fit, the plane starts with no rows.
    var righe: List<Riga> = r ?: emptyList()

    // forme libere: in ordine di costo, una per volta, se entrano
    for (f in liberi.sortedBy { costofnz(it, p) }) {
        val c = Conteggio(f, 1)
        aggiunti.add(c)
        val prova = provafnz(basi + aggiunti, spazio, p)
        // A free form that does not fit even once is deferred; forms already accepted keep their
        // place.
        if (prova != null) righe = prova else { aggiunti.remove(c); rimandate.add(f) }
    }

    // bilanciamento: quelli sotto il proprio minimo crescono (il più economico
    // per primo) finché entrano
    var cresce = true
    // Stops after a pass in which nothing grew. Each success raises a count toward its minimum, so
    // the loop ends.
    while (cresce) {
        cresce = false
        val bisognosi = aggiunti.filter { it.forma.minimo > it.n }
            .sortedBy { costofnz(it.forma, p) }
        for (b in bisognosi) {
            if (b.n >= p.massimoperforma) continue
            b.n++
            val prova = provafnz(basi + aggiunti, spazio, p)
            if (prova != null) { righe = prova; cresce = true } else b.n--
        }
    }
    for (c in aggiunti) {
        if (c.forma.minimo > c.n) {
            avvisi.add("$nomepiano: minimo di ${c.forma.nome} non raggiunto (${c.n} su ${c.forma.minimo}).")
        }
    }

    // livellamento: finché avanza spazio crescono i conteggi più bassi, solo quelli
    // delle forme senza minimo se ce ne sono
    val livellabili = aggiunti.filter { it.forma.minimo <= 0 }.ifEmpty { aggiunti.toList() }
    var prova2 = livellabili.isNotEmpty()
    while (prova2) {
        // The threshold is taken once per pass, so only counts at the lowest level grow, cheapest
        // form first. With counts 2, 3, 2, only the two 2s try; one that reaches 3 waits for the
        // next pass.
        val soglia = livellabili.minOf { it.n }
        prova2 = false
        for (c in livellabili.sortedBy { costofnz(it.forma, p) }) {
            if (c.n > soglia || c.n >= p.massimoperforma) continue
            c.n++
            val prova = provafnz(basi + aggiunti, spazio, p)
            if (prova != null) { righe = prova; prova2 = true } else c.n--
        }
    }
    return EsitoPiano((basi + aggiunti).toMutableList(), righe, rimandate)
}

// Copie del disegno necessarie perché ogni forma con un minimo lo raggiunga.
fun copiemistefnz(conteggi: List<Conteggio>): Int {
    var copie = 1
    for (c in conteggi) {
        if (c.forma.minimo > 0 && c.n > 0) {
            // Ceiling division: minimum 5 with 2 per drawing needs 3 copies. The result is never
            // below 1, and forms with no minimum or a zero count are skipped.
            val nec = (c.forma.minimo + c.n - 1) / c.n
            if (nec > copie) copie = nec
        }
    }
    return copie
}

fun calcolafnz(forme: List<Forma>, spazio: Spazio, pianidef: List<PianoDef>, p: Parametri): Risultato {
    val risultato = Risultato(mutableListOf(), mutableListOf())
    val avvisi = risultato.avvisi
    val disegni = risultato.disegni
    if (spazio.larghezza <= 0.0 || spazio.altezza <= 0.0) {
        avvisi.add("Le misure dello spazio non sono valide.")
        return risultato
    }
    val valide = forme.filter { it.larghezza > 0 && it.altezza > 0 }
    if (valide.size != forme.size) avvisi.add("Alcune forme senza misure valide sono state ignorate.")
    if (valide.isEmpty()) { avvisi.add("Nessuna forma da disporre."); return risultato }

    val base = valide.filter { !it.untipoperpiano }
    val aparte = valide.filter { it.untipoperpiano }
    var nd = 1
    if (base.isNotEmpty()) {
        if (pianidef.isEmpty()) {
            // automatico: un piano per volta finché avanza qualcosa
            var rimanenti = base.toMutableList()
            var npiani = 0
            while (rimanenti.isNotEmpty() && npiani < p.massimopiani) {
                npiani++
                val basi = rimanenti.filter { it.fisso > 0 }.map { Conteggio(it, it.fisso) }
                val aggiungibili = rimanenti.filter { it.fisso <= 0 }
                val nomepiano = "Disegno $nd"
                val esito = riempipianofnz(basi, aggiungibili, spazio, p, avvisi, nomepiano)
                // No bases and nothing added: report what was deferred and stop, since later
                // planes would only get the same forms.
                if (esito.conteggi.isEmpty()) {
                    // nemmeno una forma entra: inutile proseguire
                    esito.rimandate.forEach { avvisi.add("${it.nome}: non entra nello spazio.") }
                    break
                }
                disegni.add(rifiniscifnz(esito.righe, spazio, p, nd++, nomepiano, copiemistefnz(esito.conteggi)))
                rimanenti = esito.rimandate.toMutableList()
            }
            // Warns only when the plane cap stopped the loop while forms were left.
            if (rimanenti.isNotEmpty() && npiani >= p.massimopiani)
                avvisi.add("Raggiunto il numero massimo di disegni.")
        } else {
            for (pd in pianidef) {
                val basi = mutableListOf<Conteggio>()
                val aggiungibili = mutableListOf<Forma>()
                for (f in base) {
                    // Per-plane count by id: 0 leaves the form out, a positive value fixes its
                    // count, and a missing key falls back to fisso or to a free form.
                    val x = pd.conteggi[f.id]
                    when {
                        x != null && x == 0 -> {}
                        x != null && x > 0 -> basi.add(Conteggio(f, x))
                        f.fisso > 0 -> basi.add(Conteggio(f, f.fisso))
                        else -> aggiungibili.add(f)
                    }
                }
                val nomepiano = "Disegno $nd"
                val esito = riempipianofnz(basi, aggiungibili, spazio, p, avvisi, nomepiano)
                if (esito.conteggi.isEmpty()) { avvisi.add("$nomepiano: nessuna forma entra nel piano."); continue }
                esito.rimandate.forEach { avvisi.add("$nomepiano: ${it.nome} non entra nel piano.") }
                disegni.add(rifiniscifnz(esito.righe, spazio, p, nd++, nomepiano, copiemistefnz(esito.conteggi)))
            }
        }
    }

    // un disegno a parte per ogni forma con un solo tipo per piano
    for (f in aparte) {
        val nomepiano = "Disegno $nd (${f.nome})"
        var n = if (f.fisso > 0) f.fisso else 1
        val primo = provafnz(listOf(Conteggio(f, n)), spazio, p)
        if (primo == null) {
            avvisi.add("$nomepiano: $n x ${f.nome} non entrano nello spazio.")
            continue
        }
        var r: List<Riga> = primo
        // senza numero fisso il conteggio cresce finché entra
        if (f.fisso <= 0) {
            var meglio = true
            // Grows one at a time until a count fails or the per-form maximum is reached.
            while (meglio && n < p.massimoperforma) {
                val prova = provafnz(listOf(Conteggio(f, n + 1)), spazio, p)
                if (prova != null) { n++; r = prova } else meglio = false
            }
        }
        val copie = if (f.minimo > 0) (f.minimo + n - 1) / n else 1
        disegni.add(rifiniscifnz(r, spazio, p, nd++, nomepiano, copie))
    }
    return risultato
}
