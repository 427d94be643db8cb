package it.dortalin.scomparti

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

//  Schermata "Piani": senza piani l'app crea da sola i disegni; con i piani, ogni
//  piano e' un disegno con uno stato per ogni forma.

// Stato di una forma in un piano: libera, esclusa, o fissa in un certo numero
fun statoformapianofnz(def: PianoDef, f: Forma): Int = when {
    // Negative or missing counts read as libera (0), zero as esclusa (1), and one or more as fissa
    // (2).
    def.conteggi.containsKey(f.id) && def.conteggi[f.id]!! >= 0 -> if (def.conteggi[f.id] == 0) 1 else 2
    else -> 0                                    // assente = libera
}

fun cambiaformapianofnz(indice: Int, f: Forma, stato: Int, numero: Int) {
    // Edits a copy and stores a new PianoDef, so the piano in the list is replaced rather than
    // changed in place.
    val m = glopiani[indice].conteggi.toMutableMap()
    if (stato == 0) m.remove(f.id)               // libera = assente
    if (stato == 1) m[f.id] = 0                  // esclusa = 0 in conteggi
    // A fixed count is at least 1, because 0 would read back as esclusa: numero 0 becomes 1.
    if (stato == 2) m[f.id] = max1fnz(numero)    // fissa = numero >= 1
    glopiani[indice] = PianoDef(m)
}

// Card di un piano: una riga per forma con lo stato e il numero
@Composable
fun cardpianofnz(indice: Int) {
    val d = glopiani[indice]
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Piano ${indice + 1}", style = MaterialTheme.typography.titleSmall)
            for (f in gloforme) {
                // Shapes with untipoperpiano get no row, so their entry in conteggi is never
                // changed here.
                if (f.untipoperpiano) continue
                val stato = statoformapianofnz(d, f)
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(f.nome, modifier = Modifier.weight(1f))
                    selettoretestofnz(listOf("libera", "esclusa", "fissa"), stato,
                        { cambiaformapianofnz(indice, f, it, d.conteggi[f.id] ?: 1) })
                    // it.toInt() drops any decimal part, so 2.9 is stored as 2.
                    if (stato == 2) camponumerofnz("Quanti", (d.conteggi[f.id] ?: 1).toDouble(), 1.0, 1000.0, true,
                        { cambiaformapianofnz(indice, f, 2, it.toInt()) }, Modifier.weight(1f))
                }
            }
            // Removing shifts every later piano down one index, so their "Piano n" titles
            // renumber.
            TextButton(onClick = { glopiani.removeAt(indice) }) { Text("Cancella piano") }
        }
    }
}

// Schermata "Piani": parametri di progetto + la lista dei piani da usare
@Composable
fun schermatapianifnz() {
    Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Parametri", style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            camponumerofnz("Spessore parete (mm)", gloparametri.spessoreparete, 0.4, 10.0, false,
                { gloparametri = gloparametri.copy(spessoreparete = it) }, Modifier.weight(1f))
            camponumerofnz("Gioco attorno agli oggetti (mm)", gloparametri.gioco, 0.0, 20.0, false,
                { gloparametri = gloparametri.copy(gioco = it) }, Modifier.weight(1f))
        }
        Text("Piani", style = MaterialTheme.typography.titleMedium)
        Text("Senza piani definiti l'app crea da sola i disegni che servono. Se ne definisci, " +
            "ogni piano e' un disegno: per ogni forma scegli libera (divide lo spazio avanzato), " +
            "esclusa oppure fissa (numero esatto in quel disegno).", style = MaterialTheme.typography.bodyMedium)
        OutlinedButton(onClick = { glopiani.add(PianoDef()) }) { Text("Aggiungi piano") }
        for (i in glopiani.indices) cardpianofnz(i)
    }
}

// Numero limitato al minimo 1
fun max1fnz(n: Int): Int = if (n < 1) 1 else n
