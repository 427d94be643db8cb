/*
 * Builds the app's main screen as a Scaffold: a header on top, and at the bottom a four-tab
 * navigation bar above a footer whose action passes the context to gestiscipressionelogfnz. The
 * body shows either the built-in manual or the screen for the chosen tab, depending on the global
 * glomostramanuale. Above the tab screen, the globals glooccupato and glomessaggio add a progress
 * bar and a status line. modallogfnz is called after the Scaffold.
 */
package it.dortalin.scomparti

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun principalefnz() {
    val context = LocalContext.current
    // The selected tab index starts at 0 (Oggetti), and remember keeps it across recompositions of
    // this composable.
    val tabindex = remember { mutableStateOf(0) }
    val titoli   = listOf("Oggetti", "Spazio", "Piani", "Risultato")

    Scaffold(
        topBar     = { intestazioneLambda() },
        bottomBar  = {
            Column {
                NavigationBar(containerColor = ColoriApp.titlebar) {
                    // The order of titoli must match the when branches below, because the loop
                    // index i is both the stored tab and the key chosen there; each icon shows i +
                    // 1, so the tabs read 1 to 4.
                    for (i in titoli.indices) {
                        NavigationBarItem(
                            selected = tabindex.value == i,
                            onClick  = { tabindex.value = i },
                            icon  = { Text(text = (i + 1).toString()) },
                            label = { Text(titoli[i]) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor       = ColoriApp.areascura,
                                selectedTextColor       = ColoriApp.accentoinfo,
                                indicatorColor          = ColoriApp.accentoinfo,
                                unselectedIconColor     = ColoriApp.testolabel,
                                unselectedTextColor     = ColoriApp.testolabel
                            )
                        )
                    }
                }
                piedefnz({ gestiscipressionelogfnz(context) })
            }
        },
        containerColor = ColoriApp.sfondoprincipale
    ) { margini ->
        if (glomostramanuale) {
            // Manuale integrato come schermata completa
            Column(
                modifier            = Modifier.padding(margini).fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The callback sets glomostramanuale to false, so the next pass takes the else
                // branch and shows the tab screens again.
                manualefnz({ glomostramanuale = false })
            }
        } else {
            Column(
                modifier            = Modifier.padding(margini).fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                if (glooccupato) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                // The status text is only laid out when glomessaggio is non-empty, so no padded
                // blank row appears.
                if (glomessaggio.length > 0) {
                    Text(
                        text     = glomessaggio,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
                    )
                }
                // Any index other than 0, 1 or 2 falls to the results screen; the only other value
                // the tabs set is 3 (Risultato).
                when (tabindex.value) {
                    0 -> schermataoggettifnz()
                    1 -> schermataspaziofnz()
                    2 -> schermatapianifnz()
                    else -> schermatarisultatofnz()
                }
            }
        }
    }
    // modallogfnz is called after the Scaffold, at the top level of this composable rather than
    // inside its slots.
    modallogfnz()
}
