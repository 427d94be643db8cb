/*
 * Plain mutable holder of four doubles and a shared list of Cella; equality is by reference.
 */
package it.dortalin.scomparti

class Riga(var y: Double,
           var a: Double,
           var x0: Double,
           var x1: Double,
           var celle: MutableList<Cella>)
