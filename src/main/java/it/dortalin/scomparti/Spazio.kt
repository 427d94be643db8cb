/*
 * Data class whose defaults are 300.0, 200.0 and an empty, read-only list of Punto.
 */
package it.dortalin.scomparti

data class Spazio(var larghezza:Double =300.0,
                  var altezza:Double =200.0,
                  var poligono:List<Punto> =listOf())
