/*
 * Mutable data class wrapping an Int-to-Int map, empty by default, whose equality compares the
 * map.
 */
package it.dortalin.scomparti

data class PianoDef(
    var conteggi: Map<Int, Int> = emptyMap()
)
