/*
 * Mutable settings with defaults; of these, the DXF export reads only spessoreparete, which it
 * uses as wall thickness g.
 */
package it.dortalin.scomparti

data class Parametri(
    var spessoreparete: Double = 1.2,
    var gioco: Double = 1.0,
    var tentativi: Int = 400,
    var semecasuale: Long = 20261017L,
    var opzionimassime: Int = 6,
    var massimoperforma: Int = 100,
    var massimopiani: Int = 20,
    var epsilon: Double = 1e-6
)
