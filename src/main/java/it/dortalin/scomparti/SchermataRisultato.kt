/*
 * Computes packing drawings on demand, shows them one at a time, and exports them as DXF or STL
 * files into a folder the user picks through the Storage Access Framework. The Calcola button runs
 * calcolafnz off the main thread and stores the result in gloris, which the rest of the screen
 * reads. An export button first sets tipoda, then opens the folder picker. The picker's callback
 * saves the folder and runs esportafnz on the IO dispatcher, which builds each file's bytes and
 * hands them to salvafilefnz. State is shared through globals such as glooccupato, glomessaggio
 * and gloris, and failures are logged through logfnz rather than thrown.
 */
package it.dortalin.scomparti

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lists the folder's children through the tree URI and deletes every child whose display name
 * equals nome exactly, so duplicates are all removed. Any failure is logged as WARN and swallowed,
 * so the caller still goes on to create the new document.
 */
fun eliminaesistentefnz(c: Context, albero: Uri, idcartella: String, nome: String) {
    try {
        val figli =
            DocumentsContract.buildChildDocumentsUriUsingTree(albero, idcartella)
        c.contentResolver.query(
            figli,
            arrayOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME
            ),
            null, null, null
        )?.use { cur ->
            while (cur.moveToNext()) {
                // Index 1 is the display name and index 0 is the document ID, following the order
                // of the projection array.
                if (cur.getString(1) == nome) {
                    DocumentsContract.deleteDocument(
                        c.contentResolver,
                        DocumentsContract.buildDocumentUriUsingTree(
                            albero, cur.getString(0)
                        )
                    )
                }
            }
        }
    } catch (e: Exception) {
        // The exception text is cut to 300 characters so a single log entry stays short.
        logfnz("esportazione", "sostituzione file $nome", "WARN", e.toString().take(300))
    }
}

/**
 * Returns true only after the bytes have been written and the stream closed. Every other path logs
 * ERRORE and returns false.
 */
fun salvafilefnz(
    c: Context, albero: Uri, nome: String, mime: String, dati: ByteArray
): Boolean {
    return try {
        // Uses the root document of the picked tree, so files always land directly in the chosen
        // folder and never in a subfolder.
        val iddir = DocumentsContract.getTreeDocumentId(albero)
        val diruri =
            DocumentsContract.buildDocumentUriUsingTree(albero, iddir)
        // Deleting first means a repeated export replaces the earlier file that has the same name.
        eliminaesistentefnz(c, albero, iddir, nome)
        val nuovo = DocumentsContract.createDocument(
            c.contentResolver, diruri, mime, nome
        )
        if (nuovo == null) {
            logfnz("esportazione", "crea $nome", "ERRORE", "createDocument ha restituito null")
            false
        } else {
            val out = c.contentResolver.openOutputStream(nuovo)
            if (out == null) {
                logfnz("esportazione", "apri $nome", "ERRORE", "flusso di scrittura non disponibile")
                false
            } else {
                // use closes the stream even if write throws. That exception then reaches the
                // catch below, which makes the result false.
                out.use { it.write(dati) }
                logfnz("esportazione", "salva $nome", "OK", "${dati.size} byte")
                true
            }
        }
    } catch (e: Exception) {
        logfnz("esportazione", "salva $nome", "ERRORE", e.toString().take(300))
        false
    }
}

/**
 * The grant and the saved URI sit in one try, so if takePersistableUriPermission throws, the
 * folder is not remembered.
 */
fun ricordacartellafnz(c: Context, albero: Uri) {
    try {
        c.contentResolver.takePersistableUriPermission(
            albero,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
        c.getSharedPreferences(glonomepreferenze, Context.MODE_PRIVATE)
            .edit().putString(glonomecartellaexport, albero.toString()).apply()
    } catch (e: Exception) {
        logfnz("esportazione", "ricorda cartella", "WARN", e.toString().take(300))
    }
}

/**
 * Returns null when nothing is stored or the stored string is empty. The result is passed to the
 * picker as its starting location.
 */
fun cartellaricordatafnz(c: Context): Uri? {
    return try {
        val s = c.getSharedPreferences(glonomepreferenze, Context.MODE_PRIVATE)
            .getString(glonomecartellaexport, null)
        if (s.isNullOrEmpty()) null else Uri.parse(s)
    } catch (e: Exception) {
        null
    }
}

// Scrive un file per disegno nella cartella scelta. Restituisce quanti file sono stati scritti.
fun esportafnz(
    c: Context, albero: Uri, tipo: String,
    ris: Risultato, spazio: Spazio, p: Parametri
): Int {
    // Counts only successful saves. The caller compares this count with disegni.size to choose its
    // message.
    var n = 0
    for (d in ris.disegni) {
        // For example, indice 3 with tipo "stl" gives disegno3_DortaLinScomparti.stl. The name is
        // the same on every export, so the earlier file is replaced.
        val nome = "disegno${d.indice}_DortaLinScomparti.$tipo"
        val ok = try {
            // Any tipo other than "dxf" takes the STL branch.
            if (tipo == "dxf") {
                // The DXF text is encoded as US-ASCII, so characters outside ASCII are replaced
                // during encoding.
                val testo = dxffnz(d, spazio, p)
                salvafilefnz(
                    c, albero, nome, "image/vnd.dxf",
                    testo.toByteArray(Charsets.US_ASCII)
                )
            } else {
                salvafilefnz(
                    c, albero, nome, "model/stl",
                    stlfnz(d, spazio, gloaltezzapareti, glospessorefondo)
                )
            }
        } catch (e: Exception) {
            // This catch handles exceptions from dxffnz or stlfnz, while salvafilefnz catches its
            // own errors. Either way, this drawing is skipped and the loop goes on.
            logfnz("esportazione", "genera $nome", "ERRORE", e.toString().take(300))
            false
        }
        if (ok) n++
    }
    return n
}

@Composable
fun schermatarisultatofnz() {
    val c = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds a position in ris.disegni, not a drawing's indice.
    var disegnoscelto by remember { mutableStateOf(0) }

    // Tipo di file da esportare, scelto prima di aprire la scelta della cartella.
    var tipoda by remember { mutableStateOf("") }

    // Registered before the Column so the export buttons can launch it. Its callback runs when the
    // picker returns.
    val sceglicartella = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { cartella ->
        val ris = gloris
        // cartella is null when the picker is cancelled. An empty tipoda means no export button
        // set a format.
        if (cartella != null && ris != null && tipoda.isNotEmpty()) {
            ricordacartellafnz(c, cartella)
            // The globals and tipoda are copied before launching, so the coroutine uses the values
            // that were current when the folder was picked.
            val spazioCorrente = glospazio
            val parametriCorrenti = gloparametri
            val tipo = tipoda
            scope.launch {
                glooccupato = true
                glomessaggio = "Esportazione in corso..."
                // The document provider calls block, so the export runs on the IO dispatcher.
                val nfile = withContext(Dispatchers.IO) {
                    esportafnz(c, cartella, tipo, ris, spazioCorrente, parametriCorrenti)
                }
                // For example, 2 written out of 3 drawings shows the partial message asking the
                // user to check the folder.
                glomessaggio = if (nfile == ris.disegni.size) {
                    "Esportati $nfile file."
                } else {
                    "Esportati $nfile file su ${ris.disegni.size}: controlla la cartella scelta."
                }
                glooccupato = false
            }
        }
    }

    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The computation runs on the Default dispatcher while glooccupato is true.
        Button(onClick = {
            scope.launch {
                glooccupato = true
                glomessaggio = "Calcolo in corso..."
                // toList copies the shared lists, so the background calculation works on a
                // snapshot.
                val f = gloforme.toList()
                val sp = glospazio
                val piani = glopiani.toList()
                val par = gloparametri
                val nuovo = withContext(Dispatchers.Default) {
                    try {
                        calcolafnz(f, sp, piani, par)
                    } catch (e: Exception) {
                        null
                    }
                }
                gloris = nuovo
                // Resets the selection because the new result may hold fewer drawings.
                disegnoscelto = 0
                glomessaggio = if (nuovo == null) "Errore nel calcolo." else ""
                glooccupato = false
            }
        }) { Text("Calcola disegni") }

        val ris = gloris
        if (ris == null) {
            Text("Inserisci le forme e lo spazio, poi premi Calcola.")
        } else {
            ris.avvisi.forEach { Text(it, color = ColoriApp.errore) }
            if (ris.disegni.isEmpty()) {
                Text("Nessun disegno prodotto.")
            } else {
                // Keeps the index in range when gloris has shrunk. For example, index 4 with 2
                // drawings becomes 0.
                if (disegnoscelto >= ris.disegni.size) disegnoscelto = 0
                Text("Disegni prodotti: ${ris.disegni.size}")
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    for (i in ris.disegni.indices) {
                        // The selected drawing is shown as a filled Button and the others as
                        // outlined buttons.
                        if (i == disegnoscelto) {
                            Button(onClick = { disegnoscelto = i }) {
                                Text("Disegno ${ris.disegni[i].indice}")
                            }
                        } else {
                            OutlinedButton(onClick = { disegnoscelto = i }) {
                                Text("Disegno ${ris.disegni[i].indice}")
                            }
                        }
                    }
                }

                val d = ris.disegni[disegnoscelto]
                areaspaziofnz(glofotospazio, glospazio, d, gloparametri, null)

                Text(d.titolo, style = MaterialTheme.typography.titleMedium)
                if (d.copie > 0) {
                    Text("Indicazione: stampa questo disegno ${d.copie} volta/e.")
                }

                // Conteggi totali per nome delle forme in questo disegno
                val conteggi = LinkedHashMap<String, Int>()
                // Sums quantities by shape name across all rows and cells. LinkedHashMap keeps the
                // order in which names first appear, so A with quantity 2 and then 3 prints "5 x
                // A".
                for (riga in d.righe) for (cella in riga.celle) {
                    conteggi[cella.nome] =
                        (conteggi[cella.nome] ?: 0) + cella.quantita
                }
                for ((nome, q) in conteggi) Text("${q} x ${nome}")

                Text("Esportazione", style = MaterialTheme.typography.titleMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The bounds passed are 1.0 to 500.0 mm. gloaltezzapareti is read later by
                    // stlfnz during STL export.
                    camponumerofnz(
                        "Altezza pareti (mm)", gloaltezzapareti, 1.0, 500.0, false,
                        {
                            gloaltezzapareti = it
                        }, Modifier.weight(1f)
                    )
                    // The bounds passed are 0.2 to 50.0 mm. glospessorefondo goes to stlfnz along
                    // with the wall height.
                    camponumerofnz(
                        "Spessore fondo (mm)", glospessorefondo, 0.2, 50.0, false,
                        {
                            glospessorefondo = it
                        }, Modifier.weight(1f)
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // tipoda must be set before launching, because the callback reads it to choose
                    // the format. The remembered folder, if any, opens first.
                    Button(onClick = {
                        tipoda = "dxf"
                        sceglicartella.launch(cartellaricordatafnz(c))
                    }) { Text("Esporta DXF") }
                    Button(onClick = {
                        tipoda = "stl"
                        sceglicartella.launch(cartellaricordatafnz(c))
                    }) { Text("Esporta STL") }
                }
                Text(
                    "Un file per disegno, nella cartella che scegli. Il DXF e' in millimetri.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
