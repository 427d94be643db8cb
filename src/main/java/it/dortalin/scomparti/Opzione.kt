/*
 * Mutable holder of two sizes, a column and a row count, a rotation flag and two more sizes.
 */
package it.dortalin.scomparti

class Opzione(
    var l: Double,
    var a: Double,
    var colonne: Int,
    var righe: Int,
    var rotazione: Boolean,
    var ow: Double,
    var oh: Double
)
