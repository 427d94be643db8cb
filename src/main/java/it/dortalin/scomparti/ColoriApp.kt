/*
 * Fixed Compose colours written as ARGB hex, each with alpha FF so fully opaque, read by name from
 * interface code.
 */
package it.dortalin.scomparti

import androidx.compose.ui.graphics.Color

//palette cromatica x il tema scuro dell'interfaccia compose
object ColoriApp{
 /**
  * Background shades step darker from titlebar through sfondoprincipale to areascura, while text
  * and accent colours stay much lighter for contrast.
  */
 val sfondoprincipale=Color(0xFF1E1E26)
 val titlebar=Color(0xFF2A2A36)
 val areascura=Color(0xFF16161E)
 val separatore=Color(0xFF3A3A4A)
 val bordoinput=Color(0xFF4A4A5A)
 val sfondoinput=Color(0xFF2D2D37)
 val testolabel=Color(0xFFC8C8D2)
 val testoinput=Color(0xFFB8DEFF)
 val accentoinfo=Color(0xFF64C8FF)
 val nota=Color(0xFF8CC8FF)
 val ok=Color(0xFF64C864)
 val errore=Color(0xFFE05555)
 val warning=Color(0xFFFFB432)
 val bottoneprimario=Color(0xFF149650)
 val bottoneneutro=Color(0xFF4A4A6A)
}
