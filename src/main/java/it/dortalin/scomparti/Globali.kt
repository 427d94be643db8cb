/*
 * Holds app-wide settings and state as top-level variables. Those delegated to mutableStateOf are
 * Compose snapshot state, so composables that read them recompose when they change. The plain vars
 * are ordinary fields, and changing them notifies no one.
 */
package it.dortalin.scomparti

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

var gloversione: String by mutableStateOf("")

/**
 * Adding or removing items is observed by readers. Assigning a new list to the var itself is not
 * observed, because the variable is not state-backed.
 */
var gloforme = mutableStateListOf<Forma>()

var glospazio by mutableStateOf(Spazio())

var gloparametri by mutableStateOf(Parametri())

var glopiani = mutableStateListOf<PianoDef>()

var gloris: Risultato? by mutableStateOf(null)

var glofotospazio: Bitmap? by mutableStateOf(null)

var gloscalaspazio: Double by mutableStateOf(0.0)

var glomessaggio: String by mutableStateOf("")

var glooccupato: Boolean by mutableStateOf(false)

/**
 * This is a plain field rather than snapshot state, so setting it triggers no recomposition.
 */
var glocvpronto: Boolean = false

var gloscalapxmm: Double = 4.0

var glofoglioL: Double by mutableStateOf(297.0)

var glofoglioA: Double by mutableStateOf(210.0)

var glolatomassimofoto: Int = 2500

var glolatomassimospazio: Double = 1400.0

var glomargineangoli: Double = 0.1

var glomargineoggetti: Double = 3.0

var gloareaminima: Double = 25.0

var glotolleranzaforme: Double = 0.03

var glotolleranzaminima: Double = 1.5

var glocircolarita: Double = 0.85

var glorettangolarita: Double = 0.8

var gloaspettoquadrato: Double = 1.12

var glosogliamassima: Double = 235.0

var glosemplificazione: Double = 0.4

var gloaltezzapareti: Double by mutableStateOf(20.0)

var glospessorefondo: Double by mutableStateOf(1.2)

var glofoglioareaminima: Double = 0.2

var glofoglioepsilon: Double = 0.02

var glofoglioepsilonmassimo: Double = 0.08

var glofoglioepsilonpasso: Double = 0.01

var glofogliosfocatura: Double = 5.0

var glofogliochiusura: Double = 9.0

var gloaspettocerchio: Double = 1.15

var gloareasimile: Double = 0.1

var glocorrezionecontornopx: Double = 1.0

var glomassimocaratterinumero: Int = 12

var glonomecartellaexport: String = "cartella_export"

fun caricaversionefnz(c: Context) {
    // Copies the version name generated at build time into state-backed storage, so any UI showing
    // gloversione updates.
    gloversione = BuildConfig.VERSION_NAME
}
