/*
 * Shows the in-app manual as a scrollable accordion built from the title/body pairs in
 * glovocimanuale. manualefnz keeps one piece of state: the index of the open section, or -1 when
 * none is open. Tapping a section's title row toggles that index, so at most one body is visible
 * at a time. Both the system back gesture and the Chiudi button call the same onChiudi callback
 * supplied by the caller.
 */
package it.dortalin.scomparti

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each pair is a section title and its body text. manualefnz uses a pair's position in this list
 * as the section's identity, so the order of entries sets both the display order and the indices
 * stored in selected.
 */
var glovocimanuale = listOf(
    "A cosa serve" to
            "Da una foto degli oggetti e una foto dello spazio, con le misure reali, l'app calcola come dividere lo spazio in scomparti rettangolari a pareti condivise, occupando al meglio lo spazio e bilanciando le quantita' tra le forme. Poi esporta i disegni per Fusion 360 (DXF) e per la stampa 3D (STL).",
    "Oggetti" to
            "Fotografa gli oggetti dall'alto, scuri su un foglio bianco A4, ben separati tra loro. L'app li riconosce e misura la loro forma. Puoi controllare l'elenco e correggere le quantita' prima di andare avanti.",
    "Spazio" to
            "Fotografa lo spazio da riempire e indica le sue misure reali: l'app ricava la scala della foto. Se il bordo non e' rettangolare viene seguito il suo contorno.",
    "Piani" to
            "Scegli se far decidere i piani all'app oppure definirli tu. Ogni piano e' una suddivisione dello spazio in scomparti rettangolari; le pareti tra scomparti vicini sono condivise.",
    "Risultato" to
            "Qui vedi il disegno finale con tutti gli scomparti. Puoi esportare in DXF (modificabile in Fusion 360) e in STL (per la stampa 3D): altezza delle pareti e spessore del fondo si indicano solo all'esportazione STL.",
    "Consigli per la foto" to
            "Usa luce uniforme, senza ombre nette. Scatta dritto dall'alto, con tutto il foglio inquadrato. Tieni gli oggetti scuri e distanti l'uno dall'altro.")

@Composable
fun manualefnz(onChiudi: () -> Unit) {
    // Enabled is passed as true, so back is intercepted for as long as the manual is composed and
    // closes it rather than going to an earlier back handler.
    BackHandler(true) { onChiudi() }
    // The value is an index into glovocimanuale, with -1 meaning every section is collapsed. Plain
    // remember keeps it across recompositions but not across configuration changes.
    var selected by remember { mutableStateOf(-1) }
    Column(modifier = Modifier.fillMaxSize().background(ColoriApp.sfondoprincipale).verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Manuale", color = ColoriApp.testoinput, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // clip comes before background so the fill takes the rounded shape. clickable comes
            // before padding so the whole padded area responds to taps.
            Box(modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(ColoriApp.bottoneneutro).clickable { onChiudi() }.padding(horizontal = 16.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) { Text("Chiudi", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
        }
        glovocimanuale.forEachIndexed { index, pair ->
            Column(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp).clip(RoundedCornerShape(10.dp)).background(ColoriApp.sfondoinput).border(1.dp, ColoriApp.bordoinput, RoundedCornerShape(10.dp)), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Tapping the open section sets -1 and closes it, while tapping any other section
                // replaces the index. For example, with selected at 2, a tap on index 2 gives -1
                // and a tap on index 4 gives 4.
                Row(modifier = Modifier.fillMaxWidth().clickable { selected = if (selected == index) -1 else index }.padding(14.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(pair.first, color = ColoriApp.testoinput, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(if (selected == index) "-" else "+", color = ColoriApp.accentoinfo, fontSize = 11.sp)
                }
                // The body is composed only while its section is the selected one, so collapsed
                // sections contribute no text.
                if (selected == index) {
                    Text(pair.second, modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp), color = ColoriApp.testolabel, fontSize = 13.sp, lineHeight = 20.sp)
                }
            }
        }
    }
}
