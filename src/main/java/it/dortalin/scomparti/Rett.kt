/*
 * Data class holding four mutable doubles, each defaulting to zero; equality compares all four.
 */
package it.dortalin.scomparti

data class Rett(
    var x: Double = 0.0,
    var y: Double = 0.0,
    var l: Double = 0.0,
    var a: Double = 0.0
)
